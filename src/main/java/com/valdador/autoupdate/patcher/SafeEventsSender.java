/*
 * Offers the four report calls of Events, each routed through send().
 */
package com.valdador.autoupdate.patcher;

import com.valdador.autoupdate.server.client.api.EventData;
import com.valdador.autoupdate.server.client.api.Events;

import java.util.UUID;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Reports to the update server; a failed report is logged, so it never stops patching or rolling
 * back.
 */
@AllArgsConstructor
public final class SafeEventsSender
{

	@NonNull
	private final Events events;

	public void updateSuccess(UUID patchId, EventData data)
	{
		send("updateSuccess", events::updateSuccess, patchId, data);
	}

	public void updateError(UUID patchId, EventData data)
	{
		send("updateError", events::updateError, patchId, data);
	}

	public void rollbackSuccess(UUID patchId, EventData data)
	{
		send("rollbackSuccess", events::rollbackSuccess, patchId, data);
	}

	public void rollbackError(UUID patchId, EventData data)
	{
		send("rollbackError", events::rollbackError, patchId, data);
	}

	private void send(String event, BiConsumer<UUID, EventData> call, UUID patchId, EventData data)
	{
		try
		{
			call.accept(patchId, data);
		}
		catch (Exception e)
		{
			// The exception goes last, so Logger prints its stack trace after the line.
			Logger.error("Sending event [%s] of patch [%s] failed", event, patchId, e);
		}
	}

}
