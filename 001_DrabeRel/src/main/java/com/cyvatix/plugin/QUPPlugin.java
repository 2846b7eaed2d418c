package com.cyvatix.plugin;

import javax.swing.JPanel;

public interface QUPPlugin {
    public String getId();
    public String getName();
    public String getVersion();
    public String getAuthor();
    public String getDescription();

    /** Called once after loading, with this plugin's own context. */
    public void init(PluginContext ctx);

    /** Panel shown under Settings > Plugins, or null for none. */
    public JPanel getConfigPanel();

    /** Called when the program closes. */
    public void shutdown();
}
