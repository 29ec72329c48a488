/*
 * LanguageHandler keeps the chosen language as an index into two parallel code arrays, held in
 * static fields shared by every instance, and persists it in shared preferences through
 * OfflineHelpers. The switch methods record the old index, save the new one, then apply it with
 * setLocale as the default locale and resource configuration. revertLanguage restores the recorded
 * index and sends a local language-change broadcast. The getters reload the index from preferences
 * before mapping it to a code.
 */
package com.cyvotro.skyrail.language;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;

import java.util.Locale;

/**
 * This class helps manage an app's language resources. Primarily to switch between locales, but
 * also to report which language resources are currently selected.
 */
public class LanguageHandler {

  /**
   * English is index 0, Japanese is index 1, Chinese is index 2
   */
  public static final String SHARED_PREF_LANGUAGE = "selectedLanguage";
  /**
   * Position i in both arrays is the same language, so a new language needs an entry in each array
   * plus its own switch method.
   */
  private static final String[] languageISOMap = { "en", "ja", "zh" };
  /**
   * Only Chinese differs, adding a script suffix in the extended form.
   */
  private static final String[] languageExtendedISOMap = { "en", "ja", "zh_Hans" };
  // Defaults to English
  private static int selectedLanguage = 0;
  // Stores the last language before a switch, so it can be restored by revertLanguage.
  private static int previousLanguage = 0;

  /**
   * previousLanguage is left as it was, so calling revert twice lands on the same language.
   */
  public void revertLanguage(Context context) {
    selectedLanguage = previousLanguage;
    OfflineHelpers offlineHelpers = new OfflineHelpers(context);
    offlineHelpers.saveIntToSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
    setLocale(context);

    // Broadcast a language change event
    Intent intent = new Intent(
        "com.cyvotro.skyrail.nav_drawer.LANGUAGE_CHANGE_RECEIVER");
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public void setAppLanguage(Context context) {
    OfflineHelpers offlineHelpers = new OfflineHelpers(context);
    // With no stored value, the current static index is kept, which is 0 (English) at process
    // start.
    selectedLanguage = offlineHelpers.getIntFromSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
    setLocale(context);
  }

  public String getAppLanguage(Context context) {
    OfflineHelpers offlineHelpers = new OfflineHelpers(context);
    selectedLanguage = offlineHelpers.getIntFromSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
    // The stored index must be 0 to 2, or the array lookup throws.
    return languageISOMap[selectedLanguage];
  }

  public String getAppLanguageExtended(Context context) {
    OfflineHelpers offlineHelpers = new OfflineHelpers(context);
    selectedLanguage = offlineHelpers.getIntFromSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
    return languageExtendedISOMap[selectedLanguage];
  }

  public void switchToEnglish(Context context) {
    // Reselecting the current language does nothing, so previousLanguage still holds the earlier
    // choice for revertLanguage.
    if (selectedLanguage != 0) {
      previousLanguage = selectedLanguage;
      selectedLanguage = 0;
      OfflineHelpers offlineHelpers = new OfflineHelpers(context);
      offlineHelpers.saveIntToSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
      setLocale(context);
    }
  }

  public void switchToJapanese(Context context) {
    if (selectedLanguage != 1) {
      previousLanguage = selectedLanguage;
      selectedLanguage = 1;
      OfflineHelpers offlineHelpers = new OfflineHelpers(context);
      offlineHelpers.saveIntToSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
      setLocale(context);
    }
  }

  public void switchToChinese(Context context) {
    if (selectedLanguage != 2) {
      previousLanguage = selectedLanguage;
      selectedLanguage = 2;
      OfflineHelpers offlineHelpers = new OfflineHelpers(context);
      offlineHelpers.saveIntToSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
      setLocale(context);
    }
  }

  public void setLocale(Context context) {
    // The short code is used, so Chinese is applied as plain "zh" with no script.
    Locale locale = new Locale(languageISOMap[selectedLanguage]);
    Locale.setDefault(locale);

    Configuration configuration = context.getResources().getConfiguration();
    configuration.setLocale(locale);
    context.createConfigurationContext(configuration);
    // This call changes the passed context's resources in place, so resources read through it
    // afterwards use the new locale.
    context.getResources().updateConfiguration(configuration,
        context.getResources().getDisplayMetrics());
  }

  public boolean isEnglish() {
    // Reads the static index without reloading preferences, so it reflects the last value set or
    // loaded in this process.
    return languageISOMap[selectedLanguage].contentEquals("en");
  }

  public boolean isJapanese() {
    return languageISOMap[selectedLanguage].contentEquals("ja");
  }

  public boolean isChinese() {
    return languageISOMap[selectedLanguage].contentEquals("zh");
  }
}
