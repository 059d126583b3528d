/*
 * Handles actions on the found and selected ride views by reading and writing their departure and
 * arrival fields through each event, with no stored state. Two actions swap a pair in place
 * through a shared helper; find copies the selected pair into the found pair, and selected copies
 * the found pair back into the selected pair.
 */
package com.galvedor.carpooling.vs;

import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;

@VS(ref="CarPooling:/vs/FoundARide")
public class FoundARide {

    @OnVSAction(name="FoundARide/swap")
    public void swapFound(VSActionEvent pEvent) throws ValueConversionException {
        swap(pEvent.getField("FoundARide/departure"), pEvent.getField("FoundARide/arrival"));
    }
    @OnVSAction(name="SelectedARide/swap")
    public void swapSelected(VSActionEvent pEvent) throws ValueConversionException {
        swap(pEvent.getField("SelectedARide/departure"), pEvent.getField("SelectedARide/arrival"));
    }

    @OnVSAction(name="SelectedARide/find")
    public void findSelected(VSActionEvent pEvent) throws ValueConversionException {
        pEvent.getField("FoundARide/departure").set_String(pEvent.getField("SelectedARide/departure").get_String());
        pEvent.getField("FoundARide/arrival").set_String(pEvent.getField("SelectedARide/arrival").get_String());
    }

    @OnVSAction(name="FoundARide/selected")
    public void selected(VSActionEvent pEvent) throws ValueConversionException {
        String departure = pEvent.getField("FoundARide/departure").get_String();
        String arrival = pEvent.getField("FoundARide/arrival").get_String();

        // A null found value is written as an empty string, whereas findSelected copies values
        // unchanged.
        pEvent.getField("SelectedARide/departure").set_String(departure == null ? "" : departure);
        pEvent.getField("SelectedARide/arrival").set_String(arrival == null ? "" : arrival);
    }
    
    /**
     * Reads arrival into a local before overwriting it, so the two values trade places rather than
     * both ending as departure.
     */
    private static void swap(VSField pDeparture, VSField pArrival) throws ValueConversionException {
        String ar = pArrival.get_String();
        pArrival.set_String(pDeparture.get_String());
        pDeparture.set_String(ar);

    }
}
