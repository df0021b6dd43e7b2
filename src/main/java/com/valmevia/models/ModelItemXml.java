/*
 * Represents one node of an item tree read from XML. Each node keeps a link to its parent node,
 * its own identifier, and an optional module name with a flag saying whether it has one.
 */
package com.valmevia.models;

public class ModelItemXml {
    public ModelItemXml parent;
    public String itemIdentifier;
    public boolean containsModule;
    public String module;


    public ModelItemXml(ModelItemXml parent, String itemIdentifier, boolean containsModule, String module) {
        this.parent = parent;
        this.itemIdentifier = itemIdentifier;
        this.containsModule = containsModule;
        this.module = module;
        if (parent != null) {
            String aux = parent.itemIdentifier;
        }
    }
}
