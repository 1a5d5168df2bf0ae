/*
 * Maps handler ids to Handler objects for lookup while accessories are read. Both methods lock the
 * table, so a lookup never sees a half-rebuilt map.
 */
package app.accessory;

import app.util.MapFactory;

import java.util.Collection;
import java.util.Map;

public final class HandlerTable
{
	private final Map<Integer, Handler> handlers;
	
	//===============================================================================================================================================
	
	public HandlerTable()
	{
		handlers = MapFactory.<Integer, Handler> newHashMap();
	}
	
	//===============================================================================================================================================
	
	public synchronized Handler getHandler(int adr)
	{
		final Handler result = handlers.get(adr);
		// Never null: unknown ids give Handler.NONE.
		return result != null ? result : Handler.NONE;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public synchronized void setHandlers(Collection<Handler> handlerCollection)
	{
		// Clearing first drops handlers from the previous read; when ids repeat, the later handler
		// wins.
		handlers.clear();
		
		for(final Handler h : handlerCollection)
		{
			final int adr = h.getId();
			handlers.put(adr, h);
		}
	}
}
