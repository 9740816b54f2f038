/*
 * Lists the selectable scenarios, each with a numeric id, a string and an icon resource id, and a
 * visibility flag; MAX carries no resources.
 */
package com.tortenex.service;

import com.tortenex.ehomeTEK.R;

public enum Scenario {
    Home(0, R.string.app_scenario_home, R.drawable.ehome_v2_icon_scenario_home, true),
    Away(1, R.string.app_scenario_away, R.drawable.ehome_v2_icon_scenario_away, true),
    Alert(2, R.string.app_scenario_alert, R.drawable.ehome_v2_icon_scenario_alert, true),
    PartAlert(3, R.string.app_scenario_part_alert, R.drawable.ehome_v2_icon_scenario_part_alert, false),
    MAX(4, 0, 0, false);

    public int id;
    public int iconId;
    public int langId;
    public boolean visible;

    Scenario(int id, int langId, int iconId, boolean visible){
        this.id = id;
        this.langId = langId;
        this.iconId = iconId;
        this.visible = visible;
    }

    /**
     * Unknown ids fall back to Home, so this never returns null, and id 4 yields MAX.
     */
    public static Scenario findById(int id) {
        for (Scenario itr : Scenario.values()) {
            if (itr.id == id) return itr;
        }
        return Scenario.Home;
    }

    public String getLangName(CoreService service) {
        return service.helper.str.get(langId);
    }

}
