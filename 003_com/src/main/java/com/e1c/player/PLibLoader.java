/*
 * Keeps a process-wide, synchronized registry of native libraries. Names can be registered for
 * later loading and are loaded together by loadDelayed, loaded immediately by staticLoad, or
 * posted to the UI thread of the activity set through setActivity by loadAsync. Every path goes
 * through staticLoad, which records a loaded library so later calls for the same name return at
 * once.
 */
package com.e1c.player;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PLibLoader  {

  // либы для отложенной загрузки и пул загруженных либ
  private static Set<String> m_LibsForDelayedLoad = new HashSet<String>();
  /**
   * Maps a library name to 1 once it has loaded; names that failed are never added.
   */
  private static Map<String, Integer> m_LoadedLibs = new HashMap<>();
  private static Activity m_Activity = null;

  // устанавливаем основное активити, в потоке которого запускается асинхронная загрузка
  public static synchronized void setActivity( Activity activity ) {
    PLogger.write("setActivity start ");
    m_Activity = activity;
    PLogger.write("setActivity end ");
  }
  // регистрируем либу для ленивой (отложенной) загрузки
  public static synchronized void registerForDelayedLoad( String library ){
    PLogger.write("PLibLoader::registerForDelayedLoad: " + library);
    // Already loaded libraries are not queued again.
    if( m_LoadedLibs.containsKey(library) && m_LoadedLibs.get(library) > 0 ) {
      return;
    }
    m_LibsForDelayedLoad.add(library);
  }

  // загружаем либу статически (текущим потоком)
  public static synchronized boolean staticLoad( String library ) {
    PLogger.write("PLibLoader::staticLoad: started " + library);
    // A second call for a loaded name returns true without calling System.loadLibrary again.
    if( m_LoadedLibs.containsKey(library) && m_LoadedLibs.get(library) > 0 ) {
      return true;
    }
    boolean loaded = false;
    try
    {
      System.loadLibrary(library);
      PLogger.write("PLibLoader::staticLoad: " + library + " loaded");
      loaded = true;
    } catch( Exception | UnsatisfiedLinkError e ) {
      PLogger.write("PLibLoader::staticLoad: " + library + " load failed: " + e.getMessage());
    }

    if( loaded )
      m_LoadedLibs.put( library, 1 );
    return loaded;
  }

  // загружаем сразу все либы, зарегистрированные для отложенной загрузки
  public static synchronized void loadDelayed( ) {
    PLogger.write("loadDelayed");
    // The set is cleared afterwards even for libraries that failed, so a later call does not retry
    // them.
    for( String lib : m_LibsForDelayedLoad ) {
      if( !m_LoadedLibs.containsKey(lib) || m_LoadedLibs.get(lib) <= 0 ) {
        staticLoad(lib);
      }
    }
    m_LibsForDelayedLoad.clear();
  }

  public static synchronized void loadAsync( String library ) {
    PLogger.write("PLibLoader::loadAsync started " + library);

    if( m_LoadedLibs.containsKey(library) && m_LoadedLibs.get(library) > 0 ) {
      return;
    }
    // Without an activity set first, the call returns silently and nothing is loaded.
    if( m_Activity == null ) {
      return;
    }

    // The one-element array carries the name into the anonymous Runnable.
    final String libs[] = new String[1];

    libs[0] = library;

    // The load runs later on the UI thread, or at once if this is already the UI thread;
    // staticLoad takes the class lock again there.
    m_Activity.runOnUiThread(new Runnable() {
      public void run(){
        try
        {
          staticLoad(libs[0]);
          PLogger.write("PLibLoader::load: " + libs[0] + " loaded");
        } catch( Exception e ) {
          PLogger.write("PLibLoader::load: " + libs[0] + " load failed: " + e.getMessage());
        }
      }
    });
    PLogger.write("PLibLoader::loadAsync end ");
  }

};
