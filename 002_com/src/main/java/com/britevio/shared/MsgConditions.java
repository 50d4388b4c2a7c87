/*
 * Builds a named group of message conditions from a group Properties and a list of per-condition
 * Properties. An unparsable CONDITION_ID aborts the build with a ConfigException. Each entry that
 * fails with a ConfigException is recorded in the failed list and logged, and the remaining
 * entries are still processed.
 */
package com.britevio.shared;

import com.britevio.log.RTLogger;
import com.britevio.shared.exceptions.ConfigException;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class MsgConditions extends AbstractConditions<MsgCondition> {

    /**
     * Stays null for groups not built through getInstance.
     */
    private HashSet<String>  m_AMkeys = null;
    
    public static MsgConditions getInstance(Properties conditionGroup, List<Properties> properties, int supptime, int suppcount) {
        MsgConditions cnds = new MsgConditions();
        try {
            cnds.uuid = UUID.fromString(conditionGroup.getProperty("CONDITION_ID"));
        } catch (RuntimeException e) {
            throw new ConfigException("UUID incorrect");
        }
        cnds.description = conditionGroup.getProperty("DESCRIPTION");
        if (cnds.description==null) {
            cnds.description="";
        }
        cnds.m_AMkeys = new HashSet<String>();
        for(int i = 0; i < properties.size(); i++){
            Properties pr = properties.get(i);
            try {
                MsgCondition c = MsgCondition.getInstance(pr,supptime,suppcount);
                cnds.addCondition(c);
                // The keys from each loaded condition are merged into the group's set.
                cnds.m_AMkeys.addAll(c.getAMKey());
            } catch (ConfigException e){
                cnds.getFailedConditions().add(pr);
                RTLogger.print(1, "failed condition. Error: "+ e.getMessage());
                RTLogger.print(5, "", e);
            }
        }
        return cnds;
    }

    @Override
    public MsgCondition addNewCondition() {
        // A new condition is numbered one past the current count, for example "Condition 4" when
        // three already exist.
        MsgCondition c = MsgCondition.getNew(getConditionCount()+1);
        addCondition(c);
        return c;
    }

    public HashSet<String> getAMKeys() {
        return m_AMkeys;
    }
}
