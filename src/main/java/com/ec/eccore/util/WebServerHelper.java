package com.ec.eccore.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The applications and modules of this deployment, as the settings name them:
 * {@code ec.deployed.apps} and {@code ec.deployed.modules.<app>}, comma separated.
 */
public class WebServerHelper {

    public static Collection getDeployedECApps() {
        return list(ECProperties.get("ec.deployed.apps"));
    }

    public static Collection getDeployedECModules(String ecApp) {
        return list(ECProperties.get("ec.deployed.modules." + ecApp));
    }

    private static Collection<String> list(String value) {
        Collection<String> names = new ArrayList<String>();
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }
}
