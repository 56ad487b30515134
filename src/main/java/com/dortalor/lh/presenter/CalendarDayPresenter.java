/*
 * Turns a stored cycle record and a clicked time, both in milliseconds, into a day number. It
 * pushes that number to the CalendarView2 given at construction, choosing one of the view's show
 * or update methods by where the click falls against the record's period and fertile bounds. Each
 * method reads the record's fields fresh with getLong or getInt, so a missing key throws
 * JSONException to the caller.
 */
package com.dortalor.lh.presenter;

import com.dortalor.lh.CalendarView2;
import com.dortalor.lh.text.TextProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarDayPresenter {
    private CalendarView2 view;
    private TextProvider resources;

    public CalendarDayPresenter(final TextProvider resources,CalendarView2 cView){
        this.view = cView;
        this.resources = resources;
    }

    /**
     * Times in cycle are ms, while flowDay and countDuration are days. The branches cover four
     * cases in order: inside the current period, before perEndDay, inside the next period, and
     * beyond it.
     */
    public void updatePeriodDayState(JSONObject cycle,long clickTime,int countDuration )  throws  JSONException{

        // Length of the current flow in ms, e.g. flowDay 5 gives 432,000,000.
        Long flowMillis =cycle.getLong("flowDay")* 24 * 60 * 60 * 1000L;

        if(clickTime >= cycle.getLong("perStartDay") && clickTime < (cycle.getLong("perStartDay")+ flowMillis))
        {
            // Whole days left in the flow, truncated, are turned into a 1-based day. Example with
            // flowDay 5: a click at perStartDay leaves 5 days, giving 1; a click 4 days later
            // leaves 1, giving 5.
            int a = (int) (((cycle.getLong("perStartDay")+ flowMillis - clickTime) / (24L * 60L * 60L * 1000L)));
            a = cycle.getInt("flowDay") - a + 1;

            view.showPeriodDay(a);
        }
        else
        {
            if(clickTime < cycle.getLong("perEndDay"))
            {
                // Days until perEndDay, truncated, so 3.9 days left shows 3.
                int a = (int) (((cycle.getLong("perEndDay") - clickTime) / (24L * 60L * 60L * 1000L)));
                view.updatePeriodNumber(a);
            }
            else
            {
                // Same day numbering as the first branch, measured from perEndDay, for the flow
                // that follows it.
                if(clickTime < cycle.getLong("perEndDay")+ flowMillis && clickTime >= cycle.getLong("perEndDay"))
                {
                    int a = (int) (((cycle.getLong("perEndDay")+ flowMillis- clickTime) / (24L * 60L * 60L * 1000L)));
                    a = cycle.getInt("flowDay") - a + 1;
                    view.showPeriodDayAgain(a);

                }
                else
                {
                    // Past the next flow, the countdown runs to perEndDay plus countDuration days.
                    Long cycleMillis =countDuration* 24L * 60 * 60 * 1000L;
                    int a = (int) ((((cycle.getLong("perEndDay") + cycleMillis - clickTime)) / (24L * 60L * 60L * 1000L)));
                    view.updatePeriodNumberAgain(a);

                }
            }

        }

    }

    /**
     * Picks one of five outcomes in order: inside the inclusive fertile window, before it, before
     * the same start one cycle later (only when firstWindowShown), inside that next window, or
     * else a countdown to ferStartDay plus two cycles.
     */
    public void updateFertileDayState(JSONObject cycle,long clickTime,int cycleDays,boolean firstWindowShown) throws  JSONException
    {
        Long cycleMillis =cycleDays* 24L * 60 * 60 * 1000L;
        if(clickTime >= cycle.getLong("ferStartDay") && clickTime <= cycle.getLong("ferEndDay"))
        {
            // Day 1 is ferStartDay itself; a click 2.5 days later shows 3.
            int a = (int) ((( clickTime - cycle.getLong("ferStartDay"))  / (24L * 60L * 60L * 1000L))) + 1;
            view.showFertileDay(a);

        }
        else {
            // A record whose ferStartDay equals ferEndDay never shows this countdown; such clicks
            // fall through to the later branches.
            if(clickTime < cycle.getLong("ferStartDay") && (cycle.getLong("ferStartDay") != cycle.getLong("ferEndDay")))
            {
                int a = (int) (((cycle.getLong("ferStartDay") - clickTime) / (24L * 60L * 60L * 1000L)));
                view.updateFertileNumber(a);
            }
            else {
                if ((clickTime < cycle.getLong("ferStartDay") + cycleMillis) && firstWindowShown) {
                    int a = (int) ((( cycle.getLong("ferStartDay") + cycleMillis - clickTime) / (24L * 60L * 60L * 1000L)));
                    view.updateFertileNumberAgain(a);
                }
                else {
                    // The next window starts cycleDays days after ferStartDay and spans 6 days,
                    // with both bounds inclusive.
                    if ((clickTime >= cycle.getLong("ferStartDay") + cycleMillis) && (clickTime <= cycle.getLong("ferStartDay") + 6 * 24 * 60 * 60 * 1000l + cycleMillis)) {
                        int a = (int) (((clickTime - (cycle.getLong("ferStartDay") + cycleMillis)) / (24L * 60L * 60L * 1000L)))+ 1;
                        view.showFertileDayAgain(a);
                    } else {
                        int a = (int) ((( cycle.getLong("ferStartDay") + cycleDays * 2L * 24 * 60 * 60 * 1000l - clickTime) / (24L * 60L * 60L * 1000L)));
                        view.updateOvulationNumber(a);
                    }
                }
            }
        }

    }
}
