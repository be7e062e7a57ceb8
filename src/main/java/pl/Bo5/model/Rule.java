/*
 * Builds a comma-separated, localized text for a match rule: the set count, the points per set and
 * whether a lead is needed. Most strings come from the app's resources. Discipline 4 with rule
 * external ids from 101 to 299 gets its own wording.
 */
package pl.Bo5.model;

import pl.Bo5.B5Application;
import pl.Bo5.R;

public class Rule {
    public static String getText(pl.Bo5.model.base.Rule rule) {
        // Discipline 1 never takes the discipline-4 branches below.
        return getText(rule, 1);
    }

    public static String getText(pl.Bo5.model.base.Rule rule, int external_discipline_id) {
        String r = "";
        // An odd max_set without play_all_set gives the "to X sets" text. In Polish, X becomes
        // ceil(max_set / 2), so 5 becomes 3. Other languages show 5. Even counts, or play_all_set
        // above 0, use rule_X_sets.
        if(rule.getMax_set() % 2 != 0 && rule.getPlay_all_set() <=0){
            if(rule.getMax_set() == 1)
                r +=  B5Application.context.getResources().getString(R.string.rule_1_set);
            else
                r +=  String.format(B5Application.context.getResources().getString(R.string.rule_to_X_sets), (B5Application.getLanguage().contains("pl") ? (int)Math.ceil(rule.getMax_set()/2.0) : rule.getMax_set()) +"");
        } else {
            r += String.format(B5Application.context.getResources().getString(R.string.rule_X_sets), rule.getMax_set() + "");
        }
        // For Polish text in this range, the win points are written with a fixed Polish phrase
        // instead of a resource string.
        if (external_discipline_id == 4 && rule.getExternal_id() > 100 && rule.getExternal_id() < 300 && B5Application.getLanguage().contains("pl")) {
            r += ", do " + rule.getWin_point() + " gemów";
        } else {
            r += ", " + String.format(B5Application.context.getResources().getString(R.string.rule_X_points), rule.getWin_point() + "");
        }
        // In this range the lead part is left out. Ids 201 to 299 add "no-ad" instead, while an id
        // of 150 adds nothing.
        if (external_discipline_id == 4 && rule.getExternal_id() > 100 && rule.getExternal_id() < 300) {
            if (rule.getExternal_id() > 200 && rule.getExternal_id() < 300) {
                r += ", no-ad";
            }
        } else if (rule.getPoints_ahead() > 1) {
            r += ", " + String.format(B5Application.context.getResources().getString(R.string.rule_X_points_ahead), rule.getPoints_ahead() + "");
        } else {
            r += ", " + B5Application.context.getResources().getString(R.string.rule_without_ahead);
        }
        return r;
    }

}
