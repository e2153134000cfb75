/*
 * Command-line runner that applies one task, eclipse_setup by default, to a project in the
 * workspace. main parses and validates Options just as DoRelease does, exiting with status 1 on
 * errors. go logs the options that are set, then resolves the project directory under the
 * workspace directory to a Part. That resolution happens inside a DorriRiaContext, and the Part is
 * then handed to the inherited go with the configured confs and task.
 */
package dorriria;

import dorriria.core.DorriRiaContext;
import dorriria.core.DorriRiaException;
import dorriria.core.DorriRiaRunner;
import dorriria.core.EKey;
import dorriria.core.Element;
import dorriria.core.GeneralOptions;
import dorriria.core.Part;
import dorriria.core.Task;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.List;

public class DoWorkspace extends DorriRiaRunner {
    
    final Options options;
    
    @DisplayOrder({
        "task",
        "confs",
        "project",
        ""
    })
    public static class Options extends GeneralOptions {
        
        static String _formatOrder[] = new String[] {
            "task",
            "confs",
            "project",
            ""
        };
        
        // Any Task constant can be chosen; the resolved part is passed straight to go with it.
        public Task task = Task.eclipse_setup;
        
        public String confs = "";
        
        // Evaluated when Options is constructed: a working directory of /work/app gives "app". go
        // resolves that name under the workspace directory, so it matches the current directory
        // only when it sits directly inside the workspace.
        public String project = FileUtil.canonicalFile(new File(".")).getName();
    }
    
    public static void main(String args[]) throws Exception {
        if (OptionsUtil.isPrintOptions(args)) {
            System.err.println(OptionsUtil.formatOptions(Options.class));
        }
        else {
            System.err.println("Pass argument ? to print out options");

            DoWorkspace.Options options = new DoWorkspace.Options();
            List<String> errors = OptionsUtil.interpret(options, args);
            if (!options.home.exists()) {
                errors.add("_dorriria directory does not exist: " + options.home);
            }

            if (errors.size() > 0) {
                for (String e : errors) {
                    System.err.println(e);
                }
                System.exit(1);
            }
            
            new DoWorkspace(options).run();
        }
    }
    
    public DoWorkspace(Options options) {
        super(options);
        this.options = options;
    }
    
    @Override
    public void go() throws Exception {
        // report key-value pairs
        log("////////////////////////////////////////////////////////////");
        log(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {
            
            @Override 
            public boolean accept(String field) {
                Object value = OptionsUtil.getValue(options, field);
                // Boolean flags are shown only when set, home only in debug mode, and any other
                // field only when it is non-empty.
                if ("noSkipping".equals(field) || "verbose".equals(field) || "debug".equals(field)) {
                    return value == Boolean.TRUE;
                }
                else if("home".equals(field)) {
                    return DoWorkspace.this.options.debug;
                }
                else {
                    return !StringUtil.isEmptyString(value);
                }
            }
        }));
        log("////////////////////////////////////////////////////////////");
        log("");
        
        
        // The path is made canonical so that a project value such as "../x" or "." becomes a
        // concrete directory before it is turned into a key.
        File projectDir = FileUtil.canonicalFile(new File(dorriria.workspaceDir, options.project));    
        
        Part part = resolveFirst(projectDir);
        go(part, options.confs, options.task);
    }
    
    /**
     * Ends the process with status 1 when the directory is not an dorriria element or is an element
     * other than a Part. The final cast is reached only for a Part.
     */
    private Part resolveFirst(File projectDir) throws DorriRiaException {
        DorriRiaContext.start(dorriria.context);
        try {
            // A working key is built from the directory alone, with a null element type.
            EKey partKey = EKey.newWorkingKey(null, projectDir);
            Element element = dorriria.resolveWorkspaceElement(partKey);

            if(element == null) {
                log("Not an dorriria project.");
                // System.exit does not return, so the finally block does not run on this path and
                // the context is never ended.
                System.exit(1);
            }
            else if(!(element instanceof Part)) {
                log("Cannot directly build " + element.getType());
                System.exit(1);
            }
        
            return (Part)element;
        }
        finally {
            DorriRiaContext.end();
        }
    }
}
