/*
 * Base for command runners: subclasses implement go(), and run() wraps it with debug class-path
 * logging, problem reporting and a final logger.prime. The three-argument go does three phases in
 * order. It resolves and configures a build plan from the part and a parsed configuration set. It
 * then fills the shared action queue from that plan and drops duplicates. Finally it executes each
 * queued action with that action's part context pushed.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.conf.ConfSet;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class DorriRiaRunner {
    
    protected final DorriRia dorriria;
    protected final ILogger logger;

    /**
     * Set by resolveAndConfigure from the main plan; null before that.
     */
    public CPart principalRelease = null;

    public final ActionQueue queue = new ActionQueue();

    public final Set<CPart> releases = new HashSet<CPart>();

    /**
     * Insertion-ordered, so the debug listing shows plans in the order they were added; this class
     * only reads it.
     */
    final Map<Object, BuildPlan> buildPlans = new LinkedHashMap<Object, BuildPlan>();


    public DorriRiaRunner (DorriRia dorriria) {
        this.dorriria = dorriria;
        this.logger = dorriria.logger;
    }

    public DorriRiaRunner (GeneralOptions options) {
        this(new DorriRia(options));
    }

    public abstract void go() throws Exception;

    protected void log (String msg, boolean cond) {
        if (cond) {
            log(msg);
        }
        
    }

    protected void log (String msg) {
    	logger.log(msg);
    }

    protected void log (Throwable t) {
    	logger.log(t);
    }


    /**
     * The queue is a field never cleared here, so a second call runs on top of actions queued by
     * the first.
     */
    public void go (Part part, String confStr, Task task) throws Exception {
        log("");
        log("");
        log("////////////////////////////////////");
        log("////// Resolve And Configure ///////");
        log("");
        BuildPlan mainPlan = resolveAndConfigure(part, confStr, task.getScope(), task.getBuilderScope());

        log("");
        log("");
        log("////////////////////////////");
        log("////// Plan Task List //////");
        log("");
        buildActionList(mainPlan, task);
        
        log("");
        log("");
        log("//////////////////////////");
        log("////// Execute Plan //////");
        log("");
        run(queue);        
    }


    protected BuildPlan resolveAndConfigure (Part part, String confStr, Scope scope, Scope builderScope) throws Exception {
        ConfSet confs = DorriRiaUtil.parseConfSet(confStr);

        BuildPlan mainPlan = part.newBuildPlan(this, confs , logger);
        mainPlan.resolveAndConfigure(scope, builderScope);

        if (dorriria.isDEBUG()) {
            log("Build Plans");
            for (Object k : buildPlans.keySet()) {
                log("" + k);
            }
        }

        this.principalRelease = mainPlan.expectLoneCPart();

        return mainPlan;
    }


    private void buildActionList (BuildPlan mainPlan, Task task) throws Exception {
        mainPlan.buildActionList(queue, task);

        // Duplicates go before logging, so the logged list matches what run executes.
        queue.removeDuplicates();

        for (Action action : queue) {
            log("queued " + StringUtil.rpad(6, ""+action.status.displayString()) + " " +action.format());
        }
    }


    private void run (ActionQueue queue) throws Exception {

    	for (Action action : queue) {
    		
    		// Pushing the part's context lets newProblem and lookups inside the action see that
    		// part; the finally pop keeps the stack balanced when an action throws.
    		DorriRiaContext.start(action.part.context);

    		try {
    			// Actions already done are still finished (with true) rather than ignored, unless
    			// the noSkipping option forces execution.
    			if (action.status == ActionStatus.done && ! dorriria.options.noSkipping) {
    				log("- skipping " + action + " -");
    				logger.setProvisionalHeading("\n");
    				action.finish(true);
    				logger.setProvisionalHeading(null);
    			} else {
    				log("- executing " + action + " -");
    				logger.setProvisionalHeading("\n");
    				action.run(logger);
    				logger.setProvisionalHeading(null);
    			}
    		} finally {
        		DorriRiaContext.end();
    		}
    	}
    }



    /**
     * Only DorriRiaException is handled here; other exceptions propagate after the finally block
     * primes the logger.
     */
    public void run() throws Exception {
    	if (dorriria.isDEBUG()) {
    		// The system class loader is no URLClassLoader after Java 8, so the path is read from
    		// the class path property.
    		String[] urls = System.getProperty("java.class.path").split(File.pathSeparator);

    		logger.log("dorriria runtime path: ");
    		for (int i=0; i<urls.length; i++) {
    			logger.log("    " + urls[i]);
    		}
    	}

    	try {
    		go();
        } catch (DorriRiaException e) {
        	log("");
        	log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        	// In debug mode the whole exception is logged and there is no early return, so the
        	// method still completes normally.
        	if (dorriria.isDEBUG()) {
        		log(e);
        	} else {
        		log ("!!! PROBLEM: " + e.getMessage());

        		// Shows the first cause outside the known exception types, such as an underlying
        		// IOException.
        		Throwable t = DorriRiaUtil.getUnknownCause(e);
        		if (t != null) {
        			log(t);
        		}
        		return;
        	}
        } finally {
        	logger.prime();
    	}

        
    }
}
