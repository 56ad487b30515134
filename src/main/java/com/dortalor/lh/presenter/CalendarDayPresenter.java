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
     * Times in joaCycle are ms, while flowDay and countDuration are days. The branches cover four
     * cases in order: inside the current period, before perEndDay, inside the next period, and
     * beyond it.
     */
    public void updatePeriodDayState(JSONObject joaCycle,long clickTime,int countDuration )  throws  JSONException{

        Long ddd =joaCycle.getLong("flowDay")* 24 * 60 * 60 * 1000L;

        if(clickTime >= joaCycle.getLong("perStartDay") && clickTime < (joaCycle.getLong("perStartDay")+ ddd))
        {
            // Gives a 1-based day within the period. With flowDay 5 and a click 2 days after
            // start, 3 days remain, so 5 - 3 + 1 = day 3.
            int a = (int) (((joaCycle.getLong("perStartDay")+ ddd - clickTime) / (24L * 60L * 60L * 1000L)));
            a = joaCycle.getInt("flowDay") - a + 1;

            view.showPeriodDay(a);
        }
        else
        {
            if(clickTime < joaCycle.getLong("perEndDay"))
            {
                // Division floors, so a click 1.5 days before perEndDay shows 1.
                int a = (int) (((joaCycle.getLong("perEndDay") - clickTime) / (24L * 60L * 60L * 1000L)));
                view.updatePeriodNumber(a);
            }
            else
            {
                if(clickTime < joaCycle.getLong("perEndDay")+ ddd && clickTime >= joaCycle.getLong("perEndDay"))
                {
                    int a = (int) (((joaCycle.getLong("perEndDay")+ ddd- clickTime) / (24L * 60L * 60L * 1000L)));
                    a = joaCycle.getInt("flowDay") - a + 1;
                    view.showPeriodDayAgain(a);

                }
                else
                {
                    // Later periods are counted from perEndDay plus one countDuration.
                    Long ddd2 =countDuration* 24L * 60 * 60 * 1000L;
                    int a = (int) ((((joaCycle.getLong("perEndDay") + ddd2 - clickTime)) / (24L * 60L * 60L * 1000L)));
                    view.updatePeriodNumberAgain(a);

                }
            }

        }

    }

    public void updateFertileDayState(JSONObject joaCycle,long clickTime,int Duration,boolean cHypos) throws  JSONException
    {
        Long ddd =Duration* 24L * 60 * 60 * 1000L;
        if(clickTime >= joaCycle.getLong("ferStartDay") && clickTime <= joaCycle.getLong("ferEndDay"))
        {
            // 1-based, so a click on ferStartDay shows day 1.
            int a = (int) ((( clickTime - joaCycle.getLong("ferStartDay"))  / (24L * 60L * 60L * 1000L))) + 1;
            view.showFertileDay(a);

        }
        else {
            // When ferStartDay equals ferEndDay, no countdown to this window is shown.
            if(clickTime < joaCycle.getLong("ferStartDay") && (joaCycle.getLong("ferStartDay") != joaCycle.getLong("ferEndDay")))
            {
                int a = (int) (((joaCycle.getLong("ferStartDay") - clickTime) / (24L * 60L * 60L * 1000L)));
                view.updateFertileNumber(a);
            }
            else {
                if ((clickTime < joaCycle.getLong("ferStartDay") + ddd) && cHypos) {
                    int a = (int) ((( joaCycle.getLong("ferStartDay") + ddd - clickTime) / (24L * 60L * 60L * 1000L)));
                    view.updateFertileNumberAgain(a);
                }
                else {
                    // The next window starts Duration days after ferStartDay and spans 6 days,
                    // with both bounds inclusive.
                    if ((clickTime >= joaCycle.getLong("ferStartDay") + ddd) && (clickTime <= joaCycle.getLong("ferStartDay") + 6 * 24 * 60 * 60 * 1000l + ddd)) {
                        int a = (int) (((clickTime - (joaCycle.getLong("ferStartDay") + ddd)) / (24L * 60L * 60L * 1000L)))+ 1;
                        view.showFertileDayAgain(a);
                    } else {
                        // Counts down to the window two Durations after ferStartDay.
                        int a = (int) ((( joaCycle.getLong("ferStartDay") + Duration * 2L * 24 * 60 * 60 * 1000l - clickTime) / (24L * 60L * 60L * 1000L)));
                        view.updateOvulationNumber(a);
                    }
                }
            }
        }

    }
}
