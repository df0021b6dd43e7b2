/*
 * Holds a fixed list of three widget type names that the class handles natively.
 */
package com.valmevia.models;

import java.util.ArrayList;

public class ModelNativeWidgets {

    private ArrayList<String> types = new ArrayList<String>() {
        {
            add("mindmap");
            add("video");
            add("audio");
        }
    };
}
