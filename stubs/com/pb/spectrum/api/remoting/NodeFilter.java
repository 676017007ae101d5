// Stand-in for the host platform's remoting node types.
package com.pb.spectrum.api.remoting;

public enum NodeFilter { Runtime }
