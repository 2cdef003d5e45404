/*
 * Static helpers that read and extend the command-line argument array and add directories to the
 * classpath. Classpath entries come from a named argument whose value is a semicolon-separated
 * list of paths, or from the conf directory under an install directory. Both routes go through
 * addToParentClasspath, which wraps the current thread's context class loader in a new
 * URLClassLoader, so only class loading through that context loader after the call sees the new
 * entries.
 */
package com.vmware.endusercatalog.utils;

import com.google.common.base.Preconditions;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * Helper class for the application specific CL arguments.
 */
public interface ClArgumentsParser {
    String CONFIG_PARAM_NAME = "eucConfig";
    String FREE_MARKER_TEMPLATE_LOCATION_CHECK_CONFIG = "spring.freemarker.checkTemplateLocation";
    String DISABLE_CHECK_FOR_FREE_MARKER_TEMPLATE_LOCATION =
            "--" + FREE_MARKER_TEMPLATE_LOCATION_CHECK_CONFIG + "=false";
    String VIDM_DIRECTORY_PROPERTY = "vmware.idm.install.dir";
    String VIDM_CONFIG_DIR = "/usr/local/horizon";

    static void addCliConfigToParentClasspath(final String paramName, final String... clArguments) {
        Preconditions.checkArgument(paramName != null, "Param name  is null");
        Preconditions.checkArgument(clArguments != null, "Command line argument is null");

        List<URL> additionClasspath = new LinkedList<>();
        // An argument matches when paramName appears anywhere in its text, not only as its key;
        // its value is the text between the first and any second '=', and an argument with no '='
        // throws ArrayIndexOutOfBoundsException. Example: "--eucConfig=/a;/b" adds /a and /b.
        Arrays.stream(clArguments)
                .filter(argument -> argument.contains(paramName))
                .map(argument -> argument.split("=")[1])
                .forEach(argumentValue -> Arrays.stream(argumentValue.split(";"))
                        .forEach(part -> {
                            try {
                                additionClasspath.add(new File(part).toURI().toURL());
                            } catch (MalformedURLException e) {
                                throw new IllegalArgumentException(
                                        String.format("Invalid path %s in command line argument value %s", part, argumentValue),
                                        e);
                            }
                        }));
        // Skipped when nothing matched, so the context class loader stays unchanged.
        if (!additionClasspath.isEmpty()) {
            addToParentClasspath(additionClasspath.toArray(new URL[additionClasspath.size()]));
        }
    }

    static void addVidmConfigToClasspath() {

        // With the property unset, the resulting directory is /usr/local/horizon/conf.
        final String idmInstallDirectory = System.getProperty(VIDM_DIRECTORY_PROPERTY, VIDM_CONFIG_DIR);
        final String confDirectory = Paths.get(idmInstallDirectory, "conf").toString();

        try {
            URL[] vidmUrl = new URL[]{new File(confDirectory).toURI().toURL()};
            addToParentClasspath(vidmUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(String.format("Invalid path %s", confDirectory), e);
        }
    }

    static void addToParentClasspath(final URL[] classpathUrls) {
        if (classpathUrls != null && classpathUrls.length > 0) {
            final ClassLoader originalClassLoader =  Thread.currentThread().getContextClassLoader();
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    // The previous context loader becomes the parent, so its classes stay visible;
                    // repeated calls stack one loader on another.
                    URLClassLoader bootLoader = new URLClassLoader(classpathUrls, originalClassLoader);
                    Thread.currentThread().setContextClassLoader(bootLoader);
                    return null;
                }
            });
        }
    }

    static String[] addDisableCheckForFreeMarkerTemplateLocation(String[] args) {
        return addToCliArguments(args, ClArgumentsParser.DISABLE_CHECK_FOR_FREE_MARKER_TEMPLATE_LOCATION);
    }

    /**
     * Builds a new array with the added arguments after the originals, in order; the input array
     * is left as it was.
     */
    static String[] addToCliArguments(final String[] actualArguments, final String... arguments) {
        Preconditions.checkArgument(arguments != null, "Arguments to be added are null");
        Preconditions.checkArgument(actualArguments != null, "Actual arguments are null");

        List<String> args = new ArrayList<>(Arrays.asList(actualArguments));
        Arrays.stream(arguments)
              .forEach( argument -> args.add(argument));

        return args.toArray(new String[args.size()]);
    }

    /**
     * Matches like addCliConfigToParentClasspath: the first argument containing propertyName gives
     * its text after the first '='; the Optional is empty when none matches.
     */
    static Optional<String> getPropertyValue(final String[] commandLineArgs, final String propertyName) {
        return Arrays
                .stream(commandLineArgs)
                .filter(argument -> argument.contains(propertyName))
                .map(argument -> argument.split("=")[1])
                .findFirst();
    }
}
