/*
 * Binds the view's departure, arrival and date fields and its swap and next actions when the view
 * is created, fills an empty date with today, and keeps both actions enabled only while the fields
 * they need hold values. The change and swap handlers use the fields stored here, so creation must
 * run first; it ends by calling paramChanged with a null event so the starting enabled state is
 * right before any edit.
 */
package com.galvedor.carpooling.vs;

import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;

import java.time.LocalDate;

@VS(ref="CarPooling:/vs/FindARide")
public class FindARide {
    private VSField departure;
    private VSField arrival;
    private VSField date;
    private VSAction goNext;
    private VSAction swap;

    @OnVSCreate(name="")
    public void onCreate(VSCreateEvent pEvent) throws ValueConversionException {
        departure = pEvent.getField("FindARide/departure");
        arrival = pEvent.getField("FindARide/arrival");
        date = pEvent.getField("FindARide/date");
        goNext = pEvent.getAction("foundARide");
        swap = pEvent.getAction("FindARide/swap");

        if (date.isNull()) {
            date.set_LocalDate(LocalDate.now());
        }

        paramChanged(null);
    }

   @OnVSChanges( {
           @OnVSChange(name="FindARide/date"),
           @OnVSChange(name="FindARide/arrival"),
           @OnVSChange(name="FindARide/departure")
       })
    public void paramChanged(VSChangeEvent pEvent) {
        // Swap needs both places; going on also needs a date, so with departure set and arrival
        // empty both stay disabled.
        boolean coords = !arrival.isNull() && !departure.isNull();
        swap.setEnabled(coords);
        goNext.setEnabled(coords && !date.isNull());
        
    }

    @OnVSAction(name="FindARide/swap")
    public void swap(VSActionEvent pEvent) throws ValueConversionException {
        // Arrival is kept in a local so it survives being overwritten.
        String ar = arrival.get_String();
        arrival.set_String(departure.get_String());
        departure.set_String(ar);
    }
}
