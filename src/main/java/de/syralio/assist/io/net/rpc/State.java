package de.syralio.assist.io.net.rpc;

/**
 * The state of a remote procedure call's run.
 */
enum State {
	STARTING,
	RUNNING,
	FINISHED,
	FAILING,
	STOPPING
}
