package com.telmeno.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Every constructed instance adds itself to the static list and is never removed. The list is not
 * synchronized.
 */
public class NaoApplication {
    /**
     * Nao Application List
     */
    public static List<NaoApplication> list = new ArrayList<NaoApplication>();

    /**
     * Current Application.
     */
    public static NaoApplication current = null;

    /**
     * Application ID.
     */
    private int id;

    /**
     * Application Name
     */
    private String name;

    private String productionKey;
    private String betaRegisterKey;

   
    /**
     * Application constructor, adds the application to the list.
     *
     * @param id
     * @param name
     * @param pKey  production Key
     * @param bKey  beta register Key
     */
    public NaoApplication(int id, String name, String pKey, String bKey) {
        this.id = id;
        this.name = name;
        this.productionKey = pKey;
        this.betaRegisterKey = bKey;
        // Duplicate ids or names are allowed, and lookups return the first one added.
        list.add(this);
    }

    /**
     * FindById.
     *
     * @param id
     * @return the application with this id, or null
     */
    public static NaoApplication findById(int id) {
        for (NaoApplication app : list) {
            if (app.id == id) {
                return app;
            }
        }
        return null;
    }

    /**
     * findByName.
     *
     * @param name
     * @return the application with this name, or null
     */
    public static NaoApplication findByName(String name) {
        for (NaoApplication app : list) {
            // Matches the same reference or an equal string, so a null name finds an application
            // whose name is null.
            if (app.name == name || (name != null && name.equals(app.name))) {
                return app;
            }
        }
        return null;
    }

    /**
     * getAppNames.
     *
     * @return string of list appnames
     */
    public static String[] getAppNames() {
        String[] appnames = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // A null entry leaves a null slot in the returned array.
            if (list.get(i) != null) {
                appnames[i] = list.get(i).getName();
            }
        }
        return appnames;
    }

   
    /**
     * Get betaRegisterKey.
     *
     * @return Value of betaRegisterKey.
     */
    public String getBetaRegisterKey() {
        return betaRegisterKey;
    }

    /**
     * Get id.
     *
     * @return Value of id.
     */
    public int getId() {
        return id;
    }

    /**
     * Get name.
     *
     * @return Value of name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get productionKey.
     *
     * @return Value of productionKey.
     */
    public String getProductionKey() {
        return productionKey;
    }

    /**
     * Set id.
     *
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Set name.
     *
     */
    public void setName(String name) {
        // Changes which name findByName matches for this application.
        this.name = name;
    }

     
    /**
     * toString.
     *
     * @return displayed name
     */
    @Override
    public String toString() {
        return name;
    }
}
