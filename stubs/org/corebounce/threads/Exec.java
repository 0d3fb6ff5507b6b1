// Stand-in for the host's thread utilities: how a job is run.
package org.corebounce.threads;

public enum Exec { ASYNC }
