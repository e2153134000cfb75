package dorriria.xml;

import org.simpleframework.xml.Root;

public class SharedConfXml {

    /**
     * Adds nothing to DorriRiaRoot; it gives shared.xml its own root class in Xml.ROOT_CLASSES.
     */
    @Root
    public static class DorriRiaSharedConf extends Xml.DorriRiaRoot {
    }

}
