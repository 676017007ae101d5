// Stand-in for the common module's constants: the names and statuses this module reads.
package com.pb.spectrum.discovery.common.constants;

public class Constant {

    public enum DISCOVERY_PROGRESS_INFO_FIELDS { TotalAssetCount, TotalDiscoveredAssetCount, SemanticCompleteCount }

    public enum CONNECTION_UPDATE_FIELDS { ProgressInfo, SemanticStatus, DiscoveryStatus }

    public enum DISCOVERY_PROCESS_STATUS_FIELDS { DiscoveryStatus, SourceType, SemanticProcessStatus, Reason }

    public enum SEMANTIC_PROCESS_STATUS {
        SemanticInProgress, SemanticComplete, SemanticError;

        public String getStatus() {
            return name();
        }
    }

    public enum DISCOVERY_OVERALL_STATUS {
        DiscoveryInProgress, DiscoveryComplete, DiscoveryAborted;

        public String getStatus() {
            return name();
        }
    }

    public enum SEMANTIC_ANALYSIS_INITIATOR { discovery }
}
