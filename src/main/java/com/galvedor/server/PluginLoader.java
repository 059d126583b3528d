package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

public class PluginLoader
{
  private final PropFactory propFactory;
  private final ClassLoader classLoader;
  /**
   * This map is guarded by synchronizing on itself.
   */
  private final LinkedHashMap<String, IPluginDescriptor<?>> loadedDescriptors = new LinkedHashMap<>(); // descriptors by app ID: maintain insertion order
  
  public PluginLoader(PropFactory propFactory, ClassLoader classLoader)
  {
    this.propFactory = propFactory;
    this.classLoader = classLoader;
  }
    
  /**
   * Loads new descriptor classes, if not already loaded.
   * 
   * @param pluginList the plug-in list to load 
   * @throws IOException when plug-ins cannot be loaded
   */
  public List<IPluginDescriptor<?>> loadPlugins(String pluginList) throws IOException
  {
    List<IPluginDescriptor<?>> loadedPlugins = new ArrayList<>();
    if (pluginList == null || pluginList.isEmpty())
      return loadedPlugins;

    // unique list of app IDs: use a linked set to keep the insertion order
    LinkedHashSet<String> appIDs = new LinkedHashSet<>();
    // Tokens are trimmed and duplicates collapse, so "a, a" loads the plug-in once while keeping
    // the first-seen order.
    for (StringTokenizer st = new StringTokenizer(pluginList, ","); st.hasMoreTokens(); )
    {
      final String appID = st.nextToken().trim();
      appIDs.add(appID);
    }

    for (String appID : appIDs)
    {
      String actualAppID = appID;
      // com.zaltenex.* app IDs are mapped to com.galvedor.*
      String olderAppID = "com.zaltenex.";
      String newAppID = "com.galvedor.";
      // For example "com.zaltenex.foo" becomes "com.galvedor.foo". The cache and the registration use
      // the mapped ID, while the error message shows the ID as given.
      if (appID.startsWith(olderAppID))
      {
        actualAppID = newAppID + appID.substring(olderAppID.length());
      }

      // check if this plugin has already been loaded, if this is the case, return the loaded plugin descriptor instance
      synchronized(loadedDescriptors)
      {
        IPluginDescriptor<?> loadedDescriptor = loadedDescriptors.get(actualAppID);
        // A cached descriptor is reused only while the factory still has it registered. Otherwise
        // it is dropped and loaded again below.
        if (loadedDescriptor != null)
        {
          // but double check that the plug-in is actually still registered
          if (!propFactory.isPlugInRegistered(actualAppID))
            loadedDescriptors.remove(actualAppID);
          else
          {
            loadedPlugins.add(loadedDescriptor);
            continue;
          }
        }
      }
            
      // The descriptor class must be named after the app ID, with a no-argument constructor.
      String className = actualAppID + ".server.Descriptor";
      ILog.INFO(getClass(), "Loading Server Plug-in Descriptor '" + actualAppID + "' from class '" + className + "'");
      try
      {
        Class<?> cls = Class.forName(className, true, classLoader);
        IPluginDescriptor<?> d = (IPluginDescriptor<?>)cls.getDeclaredConstructor().newInstance();

        // register plug-in with loaded descriptor class instance
        propFactory.registerPlugIn(actualAppID, d.getPropertiesURL(), d.getClassLoader(), d);
        
        // an already loaded plug-in will not be registered again, so get the actual loaded descriptor:
        // first of the (possibly) multiple plug-ins found under the same app ID
        IPluginDescriptor<?> registered = propFactory.getLoadedPlugins(actualAppID).get(0);
        // The instance the factory registered first takes precedence, so every caller shares the
        // same descriptor.
        if (registered != null)
          d = registered;
        
        synchronized(loadedDescriptors)
        {
          loadedDescriptors.put(actualAppID, d);
        }
        loadedPlugins.add(d);
      }
      catch (Throwable e)
      {
        // Any failure, including errors in class initialization, becomes an IOException. Plug-ins
        // earlier in the list stay loaded and cached.
        throw new IOException("Failure to load plug-in descriptor class '" + className + "' for '" + appID + "'", e);
      }
    }
    return loadedPlugins;
  }
  
  /**
   * Gives the list of application IDs of the loaded plugins, concatenated by ","
   */
  public String getLoadedPlugins()
  {
    StringBuilder sb = new StringBuilder();
    synchronized (loadedDescriptors)
    {
      for (String appID : loadedDescriptors.keySet()) {
        if (sb.length() > 0) {
          sb.append(',');
        }
        sb.append(appID);
      }
    }
    return sb.toString();
  }


  /**
   * Creates a ClassLoader over the classpath entries of all the loaded plugins.
   * @param parentClassLoader may be null to use the bootstrap ClassLoader.
   */
  public ClassLoader createClassLoader(ClassLoader parentClassLoader)
  {
    final IPluginDescriptor<?>[] descriptors = propFactory.getLoadedPlugins();
    final LinkedHashSet<URL> classPathUrls = new LinkedHashSet<>();
    // The descriptors are walked from last to first, so the last loaded plug-in's entries come
    // first in the search order. A URL that appears twice keeps its first position.
    int i = descriptors.length;
    
    while (--i >= 0)
    {
      final Collection<URL> url = descriptors[i].getClasspathEntries();
      classPathUrls.addAll(url);
    }
    
    // Each call creates a new class loader.
    return new URLClassLoader(classPathUrls.toArray(new URL[classPathUrls.size()]), parentClassLoader);
  }
}
