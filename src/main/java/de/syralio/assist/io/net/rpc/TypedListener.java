/*
 * Makes each message this sender builds carry its parcelable result as well.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

import de.syralio.assist.LocatingService;
import de.syralio.assist.io.MessengerResultSender;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends a parcelable result in its message, under the name of its response kind.
 */
public class TypedListener<T extends Parcelable> extends MessengerResultSender<T> {

	public TypedListener(@NotNull LocatingService.ResponseKind kind) {
		super(kind);
	}

	@NotNull
	@Override
	protected Message createMessage(@Nullable T result) {
		Message msg = super.createMessage(result);
		// A one-entry bundle keyed by the response kind's enum name, which a receiver needs to
		// read the result back; a null result is stored under that key as null.
		Bundle bundle = new Bundle(1);
		bundle.putParcelable(getResponseKind().name(), result);
		msg.setData(bundle);
		return msg;
	}
}
