/*
 * Records which application module types are enabled, keyed by the Module enum. Each constant
 * carries a display name such as "SaaS", and a static lookup map turns that name back into the
 * constant. Any module that was never recorded reads as disabled.
 */
package com.vmware.endusercatalog.domain.workspace;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Modules implements Serializable {

    private static final long serialVersionUID = 3465517207801288969L;

    public static enum Module {
        SAAS("SaaS"),
        THINAPP("ThinApp"),
        APPV("AppV"),
        VIEW("View"),
        DESKTONE("Desktone"),
        MOBILE("Mobile"),
        XENAPP("XenApp");

        /**
         * The map is filled in the static block rather than in the constructor, because enum
         * constants are constructed before this static field is initialized.
         */
        private static final Map<String, Module> MODULES = new HashMap<>();

        static {
            EnumSet<Module> modules = EnumSet.allOf(Module.class);
            modules.forEach(module -> {
                MODULES.put(module.name, module);
            });
        }

        private final String name;

        Module(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Looks up by display name, not by constant name: "SaaS" returns SAAS, while "SAAS" or any
         * unknown name returns null.
         */
        public static Module getModule(String name) {
            return MODULES.get(name);
        }
    }

    private final Map<Module, Boolean> moduleEnablement = new HashMap<>();

    /**
     * Calling this again for the same module overwrites its earlier value.
     */
    public void addModuleEnablementForModule(Module module, boolean enable) {
        moduleEnablement.put(module, enable);
    }

    public boolean isModuleEnabled(Module module) {
        return moduleEnablement.getOrDefault(module, Boolean.FALSE);
    }

    /**
     * Returns the internal map itself, so any change made through it alters this object's state.
     */
    public Map<Module, Boolean> getModuleEnablement() {
        return moduleEnablement;
    }
}
