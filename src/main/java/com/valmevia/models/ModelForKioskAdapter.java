/*
 * Pairs a list of packages with the school level they are shown under; the list reference is
 * stored as given.
 */
package com.valmevia.models;

import java.util.ArrayList;

public class ModelForKioskAdapter {
    public String schoolLevel;
    public ArrayList<ModelPackage> modelPackages;

    public ModelForKioskAdapter(ArrayList<ModelPackage> modelPackages, String schoolLevel){
        this.modelPackages = modelPackages;
        this.schoolLevel = schoolLevel;
    }
}
