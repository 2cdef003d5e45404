package com.vmware.endusercatalog.ui.web.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;

public final class InterceptorLocaleHelper {
  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(InterceptorLocaleHelper.class);
  private static final String DEFAULT_LOCALE = "en";
  private static final String LOCALE_FILE_BASE_NAME = "resources-locale_";
  private static final String I18N_DIRECTORY = "/app/i18n/";
  private static final String I18N_CLASSPATH_DIRECTORY = "classpath:/app/i18n/";

  private static DefaultResourceLoader resourceLoader = new DefaultResourceLoader();

  /**
   * Cache keyed only by the language tag of the mapped locale and never cleared, so the first
   * answer for a tag is returned to every later call, whatever base directory it passes.
   */
  private static Map<String,String> resolvedLocales = new ConcurrentHashMap<>();

  private InterceptorLocaleHelper() {}

  /**
   * A null base directory makes the lookup use the classpath resources.
   */
  public static String getI18nFileLocale(Locale initialLocale) {
    return getI18nFileLocale(initialLocale, null);
  }

  /**
   * We need to find out, is there a locale file for the initial locale.
   *   If not, we will try to find out the possible locales for the input locale and find the first locale which has
   *   file associated with it. As a fallback, we will return the default locale.
   */
  public static String getI18nFileLocale(Locale initialLocale, String i18nBaseDir) {
    Locale locale = getI18nLocale(initialLocale);
    String i18nJsFileLocale = resolvedLocales.get(locale.toLanguageTag());
    // Only a miss probes for files; the put below stores only a tag that resolved to its own
    // file, so a file added later is not seen for a tag that is already cached.
    if (Objects.isNull(i18nJsFileLocale))
    {
      List<Locale> locales = getPossibleLocales(locale);
      // Null and empty both select the classpath lookup.
      if (StringUtils.isEmpty(i18nBaseDir))
      {
        i18nJsFileLocale = findResourceFileFor(locales);
      }
      else
      {
        i18nJsFileLocale = findResourceFileFor(locales, i18nBaseDir);
      }
      if (locale.toString().equals(i18nJsFileLocale))
      {
        resolvedLocales.put(locale.toLanguageTag(), i18nJsFileLocale);
      }
    }

    return i18nJsFileLocale;
  }

  /**
   * This is helper method for getI18nFileLocale().
   * Chinese locales are mapped onto the locales that have resource files:
   * zh with country hans, sg, cn or no country resolves to zh_CN,
   * zh with country hant or tw resolves to zh_TW.
   * Any other locale is returned unchanged.
   *
   * @param initialLocale
   * @return locale for resource
   *
   * i.e. if client_locale = zh_SG,
   * resolved_locale: zh_CN
   *
   * if client_locale = zh_TW
   * resolved_locale: zh_TW
   */
  public static Locale getI18nLocale(Locale initialLocale)
  {
    Locale locale = initialLocale;

    // The region comes back upper case, so it is lowered before matching; e.g. zh_SG gives "sg"
    // and maps to zh_CN.
    String countryCode = initialLocale.getCountry().isEmpty() ? initialLocale.getScript().toLowerCase() : initialLocale.getCountry().toLowerCase();

    // A bare zh with no country also maps to zh_CN; zh_HK matches neither branch and stays
    // unchanged.
    if( initialLocale.getLanguage().equals(new Locale("zh").getLanguage()) && ( countryCode.contains("hans") || countryCode.contains("sg") ||
            countryCode.contains("cn") || countryCode.isEmpty())) {
      locale = new Locale("zh", "CN");
    }

    else if( initialLocale.getLanguage().equals(new Locale("zh").getLanguage()) && ( countryCode.contains("hant") || countryCode.contains("tw")) ) {
      locale = new Locale("zh", "TW");
    }

    return locale;

  }

  /**
   * Unlike getI18nFileLocale, this lookup is not cached and probes the files on every call.
   */
  public static String findResourceForLocale(Locale initialLocale, String i18nBaseDir)
  {
    Locale locale = getI18nLocale(initialLocale);
    List<Locale> locales = getPossibleLocales(locale);
    return findResourceForLocale(locales, i18nBaseDir);
  }

  /**
   * We need to find out, is there a locale file for any one of the possible locales,
   *   and return the first locale which has file associated with it. As a fallback, we will return the default locale.
   */
  private static String findResourceForLocale(List<Locale> locales, String i18nBaseDir)
  {
    for (Locale eachLocale : locales)
    {
      // JSON files carry no base-name prefix, e.g. zh_CN.json.
      String i18nFileName = new StringBuilder(eachLocale.toString()).append(".json").toString();
      // The filesystem is checked before the classpath, and the first locale in list order that
      // has either one wins.
      if (new File(i18nBaseDir, i18nFileName).exists()) {
        return eachLocale.toString();
      } else if(new ClassPathResource(i18nBaseDir + File.separator + i18nFileName).exists()) {
        return eachLocale.toString();
      }
    }
    return DEFAULT_LOCALE;
  }

  /**
   * We need to find out, is there a locale file for any one of the possible locales,
   *   and return the first locale which has file associated with it. As a fallback, we will return the default locale.
   */
  private static String findResourceFileFor(List<Locale> locales) {
    for(Locale eachLocale : locales) {
      // For zh_CN this gives classpath:/app/i18n/resources-locale_zh_CN.js.
      String i18nJsFileName = new StringBuilder(I18N_CLASSPATH_DIRECTORY).append(LOCALE_FILE_BASE_NAME).append(eachLocale).append(".js").toString();
      if(resourceLoader.getResource(i18nJsFileName).exists()) {
        return eachLocale.toString();
      }
    }
    return DEFAULT_LOCALE;
  }

  /**
   * We need to find out, is there a locale file for any one of the possible locales,
   *   and return the first locale which has file associated with it. As a fallback, we will return the default locale.
   */
  private static String findResourceFileFor(List<Locale> locales, String i18nBaseDir) {
    for(Locale eachLocale : locales) {
      // The child is resolved under the base even though it starts with a slash: base /opt/ui
      // gives /opt/ui/app/i18n.
      File i18nDir = new File(new File(i18nBaseDir), I18N_DIRECTORY);
      String i18nJsFileName = new StringBuilder(LOCALE_FILE_BASE_NAME).append(eachLocale).append(".js").toString();
      if(new File(i18nDir, i18nJsFileName).exists()) {
        return eachLocale.toString();
      }
    }
    return DEFAULT_LOCALE;
  }

  /**
   * Builds the candidate locales for the locale resolution, from the most specific one
   * down to the plain language.
   */
  private static List<Locale> getPossibleLocales(Locale locale)
  {
    List<Locale> locales = new ArrayList<>();
    String language = locale.getLanguage();
    String country = locale.getCountry();
    String variant = locale.getVariant();
    String script = locale.getScript();

    // Add in order of fully specified to least confined: language-country-script-variant.
    if(!variant.isEmpty()) {
      locales.add(locale);
    }

    if(!country.isEmpty()) {
      try {
        locales.add(new Locale.Builder().setLanguage(language).setScript(script).setRegion(country).build());
      } catch(IllformedLocaleException e) {
        // A part rejected by the builder only drops this candidate; the remaining candidates are
        // still added.
        LOGGER.info(e.getLocalizedMessage());
      }
    }

    populateLocales(locales, language, country, variant, script);

    if(!language.isEmpty()) {
      locales.add(new Locale(language));
    }

    return  locales;
  }

  /**
   * Adds nothing unless a script is present; script-less locales rely on the caller's own
   * candidates.
   */
  private static void populateLocales(List<Locale> locales, String language, String country, String variant, String script) {

    if(!script.isEmpty()) {
      try {
        locales.add(new Locale.Builder().setLanguage(language).setScript(script).build());
      } catch(IllformedLocaleException e) {
        LOGGER.info(e.getLocalizedMessage());
      }

      if(!variant.isEmpty()) {
        try {
          locales.add(new Locale.Builder().setLanguage(language).setRegion(country).setVariant(variant).build());
        } catch(IllformedLocaleException e) {
          LOGGER.info(e.getLocalizedMessage());
        }
      }

      if(!country.isEmpty()) {
        try {
          locales.add(new Locale.Builder().setLanguage(language).setRegion(country).build());
        } catch(IllformedLocaleException e) {
          LOGGER.info(e.getLocalizedMessage());
        }
      }
    }
  }

  public static void setResourceLoader(DefaultResourceLoader resourceLoader)
  {
    // Replaces the loader for every caller, but cached results from the old loader stay.
    InterceptorLocaleHelper.resourceLoader = resourceLoader;
  }
}
