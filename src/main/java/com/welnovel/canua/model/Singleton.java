/*
 * Holds no state; getInstance creates the one instance on its first call and returns that same
 * object afterwards.
 */
package com.welnovel.canua.model;

public class Singleton {

    private static final String TAG = "j";
    private static Singleton instance;

    private Singleton() {
    }

    public static Singleton getInstance(){
        if(instance == null){
            instance = new Singleton();
        }
        return instance;
    }

}
