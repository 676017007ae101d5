// Stand-in for the common module's licence check interface.
package com.pb.spectrum.discovery.common.license;

import com.g1.dcg.license.LicenseException;

public interface MetadataDiscoveryLicenseManagerProvider {
    void checkLicense() throws LicenseException;
}
