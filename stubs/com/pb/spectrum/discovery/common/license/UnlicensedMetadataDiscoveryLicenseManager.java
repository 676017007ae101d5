// Stand-in for the host's licence service: no licence is installed here, so every check refuses.
package com.pb.spectrum.discovery.common.license;

import com.g1.dcg.license.LicenseException;

public class UnlicensedMetadataDiscoveryLicenseManager implements MetadataDiscoveryLicenseManagerProvider {

    @Override
    public void checkLicense() throws LicenseException {
        throw new LicenseException("Metadata discovery is not licensed.",
                new IllegalStateException("No licence for metadata discovery is installed."));
    }
}
