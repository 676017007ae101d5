package com.pb.spectrum.discovery.metadatacollector.webservice;

import com.g1.dcg.license.LicenseException;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.discovery.common.configuration.ProfileResultMetadata;
import com.pb.spectrum.discovery.common.license.MetadataDiscoveryLicenseManagerProvider;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatacollector.runtime.DiscoverMetadataRuntimeProvider;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service methods for client to discover the metadata info 
 */

@Path("/configuration/discovery")
@Manager
@Produces({ MediaType.APPLICATION_JSON })
public class DiscoverMetadataManagerService {

	private static final Logger logger = LoggerFactory.getLogger(DiscoverMetadataManagerService.class);

	private MetadataDiscoveryLicenseManagerProvider metadataDiscoveryLicenseManagerProvider;

	private DiscoverMetadataRuntimeProvider discoverMetadataRuntimeProvider;

	// Both providers are injected through setters, and no handler checks them for null, so they
	// must be set before any request arrives.
	public void setDiscoverMetadataRuntimeProvider(DiscoverMetadataRuntimeProvider discoverMetadataRuntimeProvider) {
		this.discoverMetadataRuntimeProvider = discoverMetadataRuntimeProvider; 
	}
	
	public void setMetadataDiscoveryLicenseManagerProvider(MetadataDiscoveryLicenseManagerProvider metadataDiscoveryLicenseManagerProvider) {
		this.metadataDiscoveryLicenseManagerProvider = metadataDiscoveryLicenseManagerProvider; 
	}

	/**
	 * Run the discovery process for the selected connection and source type.
	 * @param + connectionName and sourceType
	 */
    @POST
    @Path("/run/{connectionName}/{sourceType}")
    public void runDiscovery(@PathParam("connectionName") String connectionName, @PathParam("sourceType") String sourceType) {

    	// The license is checked before the runtime call, so an unlicensed request never starts a
    	// discovery.
    	try {			
    		metadataDiscoveryLicenseManagerProvider.checkLicense();
			discoverMetadataRuntimeProvider.runDiscovery(connectionName, sourceType);
			
		} catch (DiscoveryManagementException e) {
			// A wrapped ResourceConnectionException becomes a 503; its body is the message of that
			// exception's cause. Any other failure maps to a 500 carrying the runtime's message.
			if (e.getException() instanceof ResourceConnectionException ) {
				
				// The body is plain text even though the class produces JSON, because the type is
				// set on this response.
				throw new WebApplicationException(e.getLocalizedMessage(), 
						Response.status(Status.SERVICE_UNAVAILABLE)
								.entity(e.getException().getCause().getLocalizedMessage())
								.type("text/plain")
								.build());
			}			
			throw new WebApplicationException(e.getMessage(),Status.INTERNAL_SERVER_ERROR);
		} catch (LicenseException e) {
			// A failed license check maps to 403, and the body is the message of the license
			// exception's cause.
			throw new WebApplicationException(e.getLocalizedMessage(), 
					Response.status(Status.FORBIDDEN)
							.entity(e.getCause().getLocalizedMessage())
							.type("text/plain")
							.build());
		}
    }

	/**
	 * Cancel the running connection discovery
	 * @param + connectionName
	 */
	@DELETE
    @Path("/cancel/{connectionName}")
    public void cancelDiscovery(@PathParam("connectionName") String connectionName) {

    	try {
			discoverMetadataRuntimeProvider.cancelDiscovery(connectionName);
		} catch (DiscoveryManagementException e) {
			// Any failure to cancel maps to a 500 carrying the runtime's message.
			throw new WebApplicationException(e.getMessage(),Status.INTERNAL_SERVER_ERROR);
		}
    }    
    
	/**
	 * Delete the connection entities provided a list of names
	 * @param + List of connectionName
	 */
    @DELETE
    @Path("/connection/delete/{connectionList}")
    public void deleteConnectionEntities(@PathParam("connectionList") List<String> connectionList) throws DiscoveryManagementException {
    	// There is no mapping here, so a DiscoveryManagementException propagates to the JAX-RS
    	// runtime unchanged.
    	discoverMetadataRuntimeProvider.deleteConnectionEntities(connectionList);
    }    
    
    /**
	 * Update the entity state provided entity ID and State to back-end
	 * The State is in JSON format as string
	 * @param + connectionName, entityId (for eg. ds1.dtest.tsource) and change state value
	 * @return true - if the entity state is updated back connection repo, else false
	 */
	@POST
    @Path("/update/{connection}/{entityID}/{valueAsJson}")
    public boolean updateEntity(@PathParam("connection") String connection, @PathParam("entityID") String entityID, @PathParam("valueAsJson") String valueAsJson) {
		
		try {
			return discoverMetadataRuntimeProvider.updateEntity(connection, entityID, valueAsJson);
		} catch (DiscoveryManagementException e) {
			// A failed update maps to 400; a false return means the call completed without
			// updating.
			throw new WebApplicationException(e.getMessage(),Status.BAD_REQUEST);
		}
    }
    
    
    /**
	 * Give the profile info for the provided table and connection name.
	 * o/p will say if selected table has profile details
	 * @param + connectionName 
	 */
    @GET
    @Path("/profile/status/{connection}/{table}")
    public ProfileResultMetadata getProfileStatus(@PathParam("connection") String connection, @PathParam("table") String table) {
    	// This lookup has no license check and no exception mapping.
    	return discoverMetadataRuntimeProvider.getProfileStatus(connection, table);
    }
}
