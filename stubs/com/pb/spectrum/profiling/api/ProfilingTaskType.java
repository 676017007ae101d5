// Stand-in for the profiling module's task types.
package com.pb.spectrum.profiling.api;

public enum ProfilingTaskType { SemanticAnalysis }
