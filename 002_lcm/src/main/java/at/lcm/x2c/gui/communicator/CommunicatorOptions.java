/*
 * Holds the Communicator's options in package-visible fields that same-package code reads
 * directly. Instances come only from getDefault; setters then override single options, and
 * updateFromEnvironment can afterwards only switch the startup model load off. Interface and
 * protocol setters copy the given elements into internal lists, and the package getters return
 * freshly allocated arrays, so later changes to passed or returned collections do not alter the
 * options.
 */
package at.lcm.x2c.gui.communicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration options of the {@link Communicator}. By default application download, scope and startup model load
 * are allowed, the parameter ID is not updated on model set and all {@link HwInterfaceType}s and {@link ProtocolType}s
 * are allowed.
 * <p>
 * The environment variable <code>X2C_COMMUNICATOR_CONFIG_OPTIONS</code> may hold the token
 * <code>DisableStartupModelLoad</code> to disable the startup model load. Multiple tokens are separated by the
 * operating system's path separator.
 */
public final class CommunicatorOptions
{
    private static final Logger logger = LogManager.getLogger();
    private static final String ENV_VAR_NAME = "X2C_COMMUNICATOR_CONFIG_OPTIONS";

    boolean allowApplicationDownload;
    boolean allowScope;
    boolean allowStartupModelLoad;
    boolean updateParamIdOnModelSet;

    /**
     * Both stay null until setModel is called; getDefault does not set them.
     */
    String modelName;
    File modelPath;

    /**
     * False unless setModelConfigOnly sets it.
     */
    boolean modelConfigOnly;

    final List<HwInterfaceType> hwInterfaces = new ArrayList<HwInterfaceType>();
    final List<ProtocolType> protocols = new ArrayList<ProtocolType>();

    /**
     * The lists receive every HwInterfaceType and ProtocolType constant in declaration order.
     */
    public static CommunicatorOptions getDefault()
    {
        CommunicatorOptions opts = new CommunicatorOptions();
        opts.allowApplicationDownload = true;
        opts.allowScope = true;
        opts.allowStartupModelLoad = true;
        opts.updateParamIdOnModelSet = false;
        Collections.addAll(opts.hwInterfaces, HwInterfaceType.values());
        Collections.addAll(opts.protocols, ProtocolType.values());
        return opts;
    }

    private CommunicatorOptions()
    {
    }

    public void setUpdateParamIdOnModelSet(boolean updateParamIdOnModelSet)
    {
        this.updateParamIdOnModelSet = updateParamIdOnModelSet;
    }

    public void setAllowAppDownload(boolean allowAppDownload)
    {
        allowApplicationDownload = allowAppDownload;
    }

    public void setAllowScope(boolean allowScope)
    {
        this.allowScope = allowScope;
    }

    public void setAllowStartupModelLoad(boolean allowStartupModelLoad)
    {
        this.allowStartupModelLoad = allowStartupModelLoad;
    }

    public void setModel(String modelName, File modelPath)
    {
        this.modelName = modelName;
        this.modelPath = modelPath;
    }

    public void setModelConfigOnly(boolean modelConfigOnly)
    {
        this.modelConfigOnly = modelConfigOnly;
    }

    /**
     * Replaces the previous contents entirely; an empty array leaves no interfaces allowed.
     */
    public void setHwInterfaces(HwInterfaceType[] hwInterfaces)
    {
        this.hwInterfaces.clear();
        Collections.addAll(this.hwInterfaces, hwInterfaces);
    }

    public void setHwInterfaces(List<HwInterfaceType> hwInterfaces)
    {
        this.hwInterfaces.clear();
        this.hwInterfaces.addAll(hwInterfaces);
    }

    public void setProtocols(ProtocolType[] protocols)
    {
        this.protocols.clear();
        Collections.addAll(this.protocols, protocols);
    }

    public void setProtocols(List<ProtocolType> protocols)
    {
        this.protocols.clear();
        this.protocols.addAll(protocols);
    }

    HwInterfaceType[] getHwInterfaces()
    {
        // The array is sized to the list, so toArray fills and returns this same new array.
        HwInterfaceType[] hwInterfaces = new HwInterfaceType[this.hwInterfaces.size()];
        hwInterfaces = this.hwInterfaces.toArray(hwInterfaces);
        return hwInterfaces;
    }

    ProtocolType[] getProtocols()
    {
        ProtocolType[] protocols = new ProtocolType[this.protocols.size()];
        protocols = this.protocols.toArray(protocols);
        return protocols;
    }

    /**
     * Reads the variable on every call and logs it even when it is absent, in which case the
     * options stay unchanged.
     */
    void updateFromEnvironment()
    {
        String envOpts = System.getenv(ENV_VAR_NAME);

        logger.info("Environment config options = {}", envOpts);
        if (envOpts == null)
        {
            return;
        }

        // Tokens are split on File.pathSeparator, ";" on Windows and ":" elsewhere. For "
        // DisableStartupModelLoad ;Foo" on Windows the first token is trimmed and disables the
        // load, "Foo" is warned about, and empty tokens such as those in "a;;b" are skipped.
        String[] opts = envOpts.split(File.pathSeparator);
        for (String opt : opts)
        {
            String cleanOpt = opt.trim();
            if (!cleanOpt.isEmpty())
            {
                // The match is case-sensitive, so "disablestartupmodelload" only produces a
                // warning.
                if (cleanOpt.equals("DisableStartupModelLoad"))
                {
                    allowStartupModelLoad = false;
                }
                else
                {
                    logger.warn("Invalid Communicator environment option: {}", cleanOpt);
                }
            }
        }
    }
}
