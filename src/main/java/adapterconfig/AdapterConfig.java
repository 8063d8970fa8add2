package adapterconfig;

import androidx.annotation.RecentlyNonNull;

import com.google.ads.mediation.MediationServerParameters;

/** Adapter configuration parameters. */
public final class AdapterConfig extends MediationServerParameters {
    /** Label for the configured ad network. */
    @MediationServerParameters.Parameter(name = "label", required = true)
    @RecentlyNonNull
    public String label;

    /** Class name of the network adapter implementation. */
    @MediationServerParameters.Parameter(name = "class_name", required = true)
    @RecentlyNonNull
    public String className;

    /** Configuration parameter to pass into the adapter. */
    @MediationServerParameters.Parameter(name = "parameter", required = false)
    @RecentlyNonNull
    public String parameter = null;
}
