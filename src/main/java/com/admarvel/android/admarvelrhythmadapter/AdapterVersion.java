package com.admarvel.android.admarvelrhythmadapter;

/**
 * The version of this Rhythm adapter, which AdMarvel reads through getAdapterVersion.
 */
class AdapterVersion {
	static final String VERSION = "1.0";
}
