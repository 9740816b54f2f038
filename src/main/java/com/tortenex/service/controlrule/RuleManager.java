/*
 * Keeps the control rules (rules, scenes and schedules) of one gateway bridge and moves them
 * between memory, a text rule file and the OIDs that evaluate them. loadRules reads the '#'-tagged
 * sections of the file into shared condition and action tables, builds ControlRule objects that
 * refer to those entries by index, marks each rule's scenarios, and binds the result through
 * setRules. The public setRules and setTmpRules go the other way. saveToFile renumbers rules per
 * type, deduplicates conditions and actions, fills missing seqKeys and writes the sections; then
 * the gateway's rule OID is set and the current scenario is reapplied. onConditionMatchChanged
 * evaluates one rule's condition chain when a bound condition changes and logs a match.
 */
package com.tortenex.service.controlrule;

import android.text.TextUtils;

import com.tortenex.common.Helper;
import com.tortenex.common.StkLog;
import com.tortenex.service.Scenario;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.property.OID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One instance serves one bridge of one gateway; the bridge id goes into the rule file name, the
 * log tag and the byte passed when the rule OID is set.
 */
public class RuleManager {
    private StkLog log;
    private int _bridgeId;
    private Gateway _gateway;
    final Helper helper;
    /**
     * Built once in the constructor as control_rules_<MAC without colons>_<bridgeId>.ini;
     * getRuleFileName adds the .tmp suffix. For MAC AA:BB:CC:DD:EE:FF and bridge 1 this is
     * control_rules_AABBCCDDEEFF_1.ini.
     */
    private String _ruleFileName;
    /**
     * Read from the SirenDuration tag line by loadRules and written back as two hex digits by
     * saveToFile; stays 0 until a file supplying it has been loaded.
     */
    private int sirenDuration = 0;
    /**
     * Rules currently in force; setRules refills this same list object rather than replacing it,
     * so a list obtained from getRules reflects later updates. Set to null by onDestroy.
     */
    private List<ControlRule> _list = new ArrayList<ControlRule>();
    /**
     * Reused by every call of onConditionMatchChanged to build its log line; each call resets it
     * first.
     */
    private StringBuilder _dbgMsgBuilder = new StringBuilder();

    /**
     * Empties and drops the rule list; getRules returns null afterwards and setRules would fail on
     * the null list, so this must be the last call on the instance.
     */
    public void onDestroy(){
        if(_list != null){
            _list.clear();
            _list = null;
        }
    }

    public int getBridgeId(){
        return _bridgeId;
    }

    public Gateway getGateway(){
        return _gateway;
    }

    /**
     * Builds the log tag and file name from the gateway's name and MAC, then removes existing rule
     * files of this gateway from the base path.
     */
    public RuleManager(final Gateway gateway, int bridgeId){
        this.log = new StkLog(String.format("%s][RuleMgr_%d", gateway.getName(), bridgeId));
        helper = gateway.getService().helper;
        _bridgeId = bridgeId;
        _gateway = gateway;
        String fileNamePrefix = String.format("control_rules_%s", gateway.getMac().replace(":", ""));
        _ruleFileName = String.format("%s_%d.ini", fileNamePrefix, bridgeId);

        File dir = new File(helper.getBasePath());
        File[] files = dir.listFiles();
        // The prefix has no bridge id, so any file whose name starts with it is removed, covering
        // every bridge of this gateway and .tmp files too. A later loadRules therefore finds a
        // file only if one has been written after construction.
        for (File file : files){
            //delete existing rule files of this gateway
            if (file.getName().startsWith(fileNamePrefix) ){
                file.delete();
            }
        }
    }

    /**
     * Parses the rule file in two passes: the first splits lines into per-section lists, the
     * second turns the lists into condition and action tables and then into rules. A missing file
     * leaves the current rules untouched. An exception outside the per-line handlers of the
     * section parsers is logged and ends the load before setRules, so the previous rules stay in
     * force.
     */
    public void loadRules(){
        try {
            File file = new File(helper.getBasePath(), _ruleFileName);
            if(file.exists() == false){
                log.w("No rule file[%s]", _ruleFileName);
                return;
            }

            log.i("Load control rule file[%s]", _ruleFileName);

            //initialize section table
            HashMap<FileSection, List<String>> sectionTable = new HashMap<FileSection, List<String>>();
            // Null until the first known tag, so lines before any tag are dropped.
            List<String> sectionList = null;
            for (FileSection sectionEnum : FileSection.values()){
                sectionTable.put(sectionEnum, new ArrayList<String>());
            }

            FileReader fr = new FileReader(file);
            BufferedReader bfr = new BufferedReader(fr);
            //Parsing file
            String s;
            while( (s = bfr.readLine()) != null ){
                //file section tag
                if (s.indexOf("#") == 0) {
                    Boolean bInSection = false;
                    for (FileSection sectionEnum : FileSection.values()){
                        // A tag is recognised when the line starts with a FileSection name; the
                        // first constant in declaration order that matches wins, so a name that is
                        // a prefix of a later one would claim its lines. Apart from SirenDuration,
                        // any text after the name, such as the count written by saveToFile, is
                        // ignored here.
                        if(s.indexOf(sectionEnum.toString()) == 0){
                            if(sectionEnum.toString().compareTo(FileSection.SirenDuration.toString()) == 0) {
                                // The value is the second space-separated token of the tag line; a
                                // tag line without it throws, and the outer catch ends the load.
                                String[] str = s.split(" ");
                                sirenDuration = helper.str.toInt(str[1]);
                            }
                            // section在table中已存在,直接取出sectionList
                            sectionList = sectionTable.get(sectionEnum);
                            bInSection = true;
                            break;
                        }
                    }

                    if(bInSection == false) {
                        //unknown section: ignore its lines
                        sectionList = null;
                        continue;
                    }
                }else{
                    // Blank lines are kept as data; only the rule and scene parsers skip them
                    // explicitly.
                    if(sectionList != null)
                        sectionList.add(s);
                }
            }//while end

            bfr.close();
            fr.close();

            // Parsing condition section
            List<RuleBehavior> conditionList = parseConditionSection(sectionTable.get(FileSection.Condition));
            log.d("Number of condition:%d", conditionList.size());

            // Parsing action section
            List<RuleBehavior> actionList = parseActionSection(sectionTable.get(FileSection.Action));
            log.d("Number of action:%d", actionList.size());

            // Conditions and actions are parsed first because schedule, rule and scene lines refer
            // to them by their index field; the scenario section comes last since it marks rules
            // that must already exist. All three rule kinds are collected into this one list.
            List<ControlRule> rules = new ArrayList<ControlRule>();
            // Parsing schedule section
            parseScheduleSection(sectionTable.get(FileSection.Schedule), actionList, rules);

            // Parsing rule section
            parseRuleSection(sectionTable.get(FileSection.Rule), conditionList, actionList, rules);

            // Parsing scene section
            parseSceneSection(sectionTable.get(FileSection.Scene), actionList, rules);

            // Parsing scenario section
            parseScenarioSection(sectionTable.get(FileSection.Scenario), rules);


            //clean
            conditionList.clear();
            // Rules were filled with behavior.copy into RuleBehavior objects of their own, so
            // emptying these tables removes nothing from the rules.
            actionList.clear();
            for (FileSection sectionEnum : FileSection.values()){
                sectionTable.get(sectionEnum).clear();
            }
            // After this, setRules binds the rules with file update off, so loading never rewrites
            // the rule file or sets the gateway OID.
            sectionTable.clear();

            //update binding data & rule data
            setRules(rules, false, false);

        } catch (Exception e) {
            log.e(e);
        }
    }

    /**
     * Deduplicates the list in place by isSame, keeping the first of each group in original order,
     * then numbers the survivors from indexOffset and empties their relationRuleList so saveToFile
     * can refill it. For [A, B, A2] with A2 same as A and offset 0 the list becomes [A, B] with
     * indices 0 and 1. The returned list is the argument itself, and each entry is compared with
     * all survivors so far.
     */
    private List<RuleBehavior> getDistinctAndSetIndex(List<RuleBehavior> ruleBehaviors, int indexOffset){
        List<RuleBehavior> objSourceList = new ArrayList<RuleBehavior>();

        // The input is copied and emptied so the survivors can be collected back into the same
        // list object.
        objSourceList.addAll(ruleBehaviors);
        ruleBehaviors.clear();

        Boolean isFound;
        for(RuleBehavior objSource : objSourceList){
            isFound = false;
            for(RuleBehavior objTarget : ruleBehaviors){
                if(objTarget.isSame(objSource)){
                    isFound = true;
                    break;
                }
            }

            if(isFound){
                continue;
            }

            ruleBehaviors.add(objSource);
        }
        objSourceList.clear();

        for(int i=0; i<ruleBehaviors.size(); i++){
            ruleBehaviors.get(i).index = indexOffset + i;
            // Relations are rebuilt from scratch in the rule loop of saveToFile.
            ruleBehaviors.get(i).relationRuleList.clear();
        }

        return ruleBehaviors;
    }

    /**
     * Renumbers the rules and their behaviors, then writes every section of the rule file. It
     * changes its argument: it sets index and possibly seqKey on each rule, index on each
     * behavior, and re-sorts the list with RuleComparator. Sections are written in the order
     * SirenDuration, Scenario, Condition, Action, Schedule, Rule, Scene, with counts and indices
     * printed as hex. Write errors are logged and not rethrown.
     */
    private void saveToFile(List<ControlRule> rules, boolean isTmp){
        int scheduleCount = 0, ruleCount = 0, sceneCount = 0;
        // Per-scenario counts for each rule type, indexed by scenario id below Scenario.MAX.id.
        int[] scheduleCountOfScenario = new int[Scenario.MAX.id];
        int[] ruleCountOfScenario = new int[Scenario.MAX.id];
        int[] sceneCountOfScenario = new int[Scenario.MAX.id];
        List<RuleBehavior> conditionTmpList = new ArrayList<RuleBehavior>();
        List<RuleBehavior> actionTmpList = new ArrayList<RuleBehavior>();

        //get all condition and action
        for(ControlRule ctrlRule : rules){
            //get all condition
            for(RuleBehavior ruleBehavior : ctrlRule.conditionList){
                conditionTmpList.add(ruleBehavior);
            }

            //get all action
            for(RuleBehavior ruleBehavior : ctrlRule.actionList){
                actionTmpList.add(ruleBehavior);
            }
        }

        // Both tables hold the rules' own behavior objects (the first of each duplicate group)
        // numbered from 0, so an equal behavior used by several rules takes one line in the file.
        List<RuleBehavior> conditionList = getDistinctAndSetIndex(conditionTmpList,  0);
        List<RuleBehavior> actionList = getDistinctAndSetIndex(actionTmpList,  0);

        // Each type is numbered separately in list order, so a list Rule, Scene, Rule gets Rule
        // indices 0 and 1 and Scene index 0.
        for (ControlRule ctrlRule : rules) {
            switch (ctrlRule.type) {
                case Rule:
                    ctrlRule.index = ruleCount;
                    ruleCount++;
                    break;
                case Scene:
                    ctrlRule.index = sceneCount;
                    sceneCount++;
                    break;
                case Schedule:
                    ctrlRule.index = scheduleCount;
                    scheduleCount++;
                    break;
            }

            // A rule counts once for every scenario whose flag it has set.
            for (int scenarioId = 0; scenarioId < Scenario.MAX.id; scenarioId++) {
                if (ctrlRule.isScenario[scenarioId]) {
                    switch (ctrlRule.type) {
                        case Rule:
                            ruleCountOfScenario[scenarioId]++;
                            break;
                        case Scene:
                            sceneCountOfScenario[scenarioId]++;
                            break;
                        case Schedule:
                            scheduleCountOfScenario[scenarioId]++;
                            break;
                    }
                }
            }

            //set index of rule's condition
            for (RuleBehavior cond : ctrlRule.conditionList) {
                // A duplicate takes the index of its table entry, and the entry records every rule
                // that uses it; these are the relation indices written on each condition line.
                for (RuleBehavior allCond : conditionList) {
                    if (allCond.isSame(cond)) {
                        cond.index = allCond.index;
                        allCond.relationRuleList.add(ctrlRule);
                        break;
                    }
                }
            }

            //set index of rule's action
            for (RuleBehavior action : ctrlRule.actionList) {
                // Actions take the shared index too but keep no relation list.
                for (RuleBehavior allAction : actionList) {
                    if (allAction.isSame(action)) {
                        action.index = allAction.index;
                        break;
                    }
                }
            }

            //assign the first free seqKey of this rule type
            if(ctrlRule.seqKey == 0) {
                // Slot i stands for seqKey i; slot 0 is never picked because the search starts at
                // 1, so new keys fall in 1 to 254.
                boolean[] bSeqKey = new boolean[255];
                for (int i = 0; i < bSeqKey.length; i++) {
                    bSeqKey[i] = true;
                }
                // Rules given a key earlier in this same loop already count as taken, so two new
                // rules of one type do not get the same key. With same-type keys 1, 2 and 4 taken,
                // the next new rule gets 3.
                for (ControlRule rule : rules) {
                    if (rule.seqKey == 0) {
                        continue;
                    }
                    if (rule.type == ctrlRule.type) {
                        bSeqKey[rule.seqKey] = false;
                    }
                }
                int seqKey = 1;
                boolean isFind = false;
                for (seqKey = 1; seqKey < bSeqKey.length; seqKey++) {
                    if (bSeqKey[seqKey]) {
                        isFind = true;
                        break;
                    }
                }
                // When keys 1 to 254 are all taken the rule falls back to 1, the same key an
                // existing rule already holds.
                if (isFind == false) {
                    seqKey = 1;
                }
                ctrlRule.seqKey = seqKey;
            }

        }
        // Sorting happens after numbering, so indices follow the order the caller passed while the
        // file lines follow RuleComparator's order.
        Collections.sort(rules, new RuleComparator());

        //write to file
        File file = new File(helper.getBasePath(), getRuleFileName(true));
        // The target is always the .tmp name from getRuleFileName(true), and the writer is opened
        // without append, so earlier content is replaced.
        try {
            if(file.exists() == false)
                file.createNewFile();

            log.d("Generate control rule file\n");

            //open file
            FileWriter fw = new FileWriter(file, false);
            //write sirenDuration section
            fw.append(String.format("%s", FileSection.SirenDuration.toString()));
            // The value is written on the tag line itself, the form loadRules reads back from the
            // second token.
            fw.append(String.format(" %02x\n", sirenDuration));
            log.d("%s %02x", FileSection.SirenDuration.toString(), sirenDuration);
            //write scenario section
            fw.append(String.format("%s", FileSection.Scenario.toString()));
            // The header gives Scenario.MAX.id, then one line follows for each scenario id from 0
            // upward, including ids with no members.
            fw.append(String.format(" %04x\n", Scenario.MAX.id));
            log.d("%s %04x", FileSection.Scenario.toString(), Scenario.MAX.id);
            // Each scenario line is: id, schedule count, schedule indices, rule count, rule
            // indices, scene count, scene indices, the layout parseScenarioSection reads. Values
            // go through helper.net.htonl before formatting.
            for(int scenarioId=0; scenarioId < Scenario.MAX.id; scenarioId++){
                fw.append(String.format("%04x ", helper.net.htonl(scenarioId)));
                log.d("=================================================");
                log.d("Scenario ID:%04x", helper.net.htonl(scenarioId));

                log.d("Number of schedule:%04x", helper.net.htonl(scheduleCountOfScenario[scenarioId]));
                fw.append(String.format("%04x ", helper.net.htonl(scheduleCountOfScenario[scenarioId])));
                for(ControlRule rule : rules){
                    if(!rule.isScenario[scenarioId])
                        continue;

                    if(rule.type == ControlItemType.Schedule){
                        fw.append(String.format("%04x ", helper.net.htonl(rule.index)));
                        log.d("%04x", helper.net.htonl(rule.index));
                    }
                }
                fw.append(String.format("%04x ", helper.net.htonl(ruleCountOfScenario[scenarioId])));
                log.d("Number of rule:%04x", helper.net.htonl(ruleCountOfScenario[scenarioId]));
                for(ControlRule rule : rules){
                    if(!rule.isScenario[scenarioId])
                        continue;

                    if(rule.type == ControlItemType.Rule){
                        fw.append(String.format("%04x ", helper.net.htonl(rule.index)));
                        log.d("%04x", helper.net.htonl(rule.index));
                    }
                }
                fw.append(String.format("%04x ", helper.net.htonl(sceneCountOfScenario[scenarioId])));
                log.d("Number of scene:%04x", helper.net.htonl(sceneCountOfScenario[scenarioId]));
                for(ControlRule rule : rules){
                    if(!rule.isScenario[scenarioId])
                        continue;

                    if(rule.type == ControlItemType.Scene){
                        fw.append(String.format("%04x ", helper.net.htonl(rule.index)));
                        log.d("%04x", helper.net.htonl(rule.index));
                    }
                }
                fw.append("\n");
            }

            //write condition section
            fw.append(String.format("%s", FileSection.Condition.toString()));
            // One line per distinct condition, in table order.
            fw.append(String.format(" %04x\n", conditionList.size()));
            log.d("%s %04x", FileSection.Condition.toString(), conditionList.size());
            for(RuleBehavior cond : conditionList){
                OID oid = cond.oid;
                Node node = oid.getOwner();
                fw.append(String.format("%04x ", helper.net.htonl(cond.index)));
                log.d("=================================================");
                log.d("index:%04x", helper.net.htonl(cond.index));
                // The relation count is token 1, which parseConditionSection reads as idx, so
                // every later field is found relative to it.
                fw.append(String.format("%02x ", cond.relationRuleList.size()));
                log.d("Number of relation rule:%02x", cond.relationRuleList.size());
                for(ControlRule rule :cond.relationRuleList){
                    fw.append(String.format("%04x ", helper.net.htonl(rule.index)));
                    log.d("%04x ", helper.net.htonl(rule.index));
                }
                // After the relations come canSet, needShift, operator id, size, shift, node MAC
                // and product id; with two relations these are tokens 4 to 10, and the parser
                // takes the MAC at idx+7 and the product id at idx+8.
                fw.append(String.format("%02x ", oid.isCanSetRule()?1:0));
                fw.append(String.format("%02x ", oid.isNeedShift()?1:0));
                fw.append(String.format("%02x ", cond.op.getId()));
                fw.append(String.format("%02x ", oid.getSize()));
                fw.append(String.format("%04x ", oid.getShift()));
                // Colons are removed and letters lowered; findNodeFromMacAndPid restores the colon
                // form in upper case when reading.
                fw.append(String.format("%s ", node.getMac().replace(":", "").toLowerCase()));
                fw.append(String.format("%04x ", helper.net.htonl(node.getProductId())));
                // The OID supplies the remaining tokens; the condition parser reads a class at
                // idx+9, a type at idx+10 and a payload token at idx+12 from this part.
                fw.append(oid.getBehaviorSaveString(cond.index, cond.op, cond.val));

                log.d("canSet:%02x, needShift:%02x, opId:%02x, size:%02x, shift:%02x, nodeMac:%s, productId:%04x, data.index:%04x, data.op:%04x, data.val:%s, %s",
                        oid.isCanSetRule()?1:0,
                        oid.isNeedShift()?1:0,
                        cond.op.getId(),
                        oid.getSize(),
                        oid.getShift(),
                        node.getMac().replace(":", "").toLowerCase(),
                        helper.net.htonl(node.getProductId()),
                        cond.index,
                        cond.op.getId(),
                        cond.val,
                        oid.getBehaviorSaveString(cond.index, cond.op, cond.val));

                fw.append("\n");
            }

            //write action section
            fw.append(String.format("%s", FileSection.Action.toString()));
            // Action lines are index, node MAC, product id and the OID's save string, whose tokens
            // parseActionSection reads from position 3 on.
            fw.append(String.format(" %04x\n", actionList.size()));
            log.d("%s %04x", FileSection.Action.toString(), actionList.size());
            for(RuleBehavior action : actionList){
                OID oid = action.oid;
                Node node = oid.getOwner();
                fw.append(String.format("%04x ", helper.net.htonl(action.index)));
                fw.append(String.format("%s ", node.getMac().replace(":", "").toLowerCase()));
                fw.append(String.format("%04x ", helper.net.htonl(node.getProductId())));
                fw.append(oid.getBehaviorSaveString(action.index, action.op, action.val));
                log.d("=================================================");
                log.d("index:%04x, nodeMac:%s, productId:%04x, %s", helper.net.htonl(action.index), node.getMac().replace(":", "").toLowerCase(), helper.net.htonl(node.getProductId()), oid.getBehaviorSaveString(action.index, action.op, action.val));
                fw.append("\n");
            }

            //write schedule section
            fw.append(String.format("%s", FileSection.Schedule.toString()));
            // scheduleCount counts the same Schedule items that the loop below writes, so header
            // and lines agree.
            fw.append(String.format(" %04x\n", scheduleCount));
            log.d("%s %04x", FileSection.Schedule.toString(), scheduleCount);
            for(ControlRule rule : rules){
                if(rule.type != ControlItemType.Schedule){
                    continue;
                }

                fw.append(String.format("%04x ", helper.net.htonl(rule.index)));
                fw.append(String.format("%02x ", rule.cycleType));
                fw.append(String.format("%d ", rule.timeStamp));
                // Only the first action is stored, so a schedule needs at least one action; an
                // empty list throws here and the catch below ends the write.
                fw.append(String.format("%04x ", rule.actionList.get(0).index));
                // Spaces become '%' so the name stays one token when the loader splits on spaces.
                fw.append(rule.name.replace(" ", "%"));
                // seqKey is the last token, which parseScheduleSection reads only when present.
                fw.append(String.format(" %02x", rule.seqKey));

                log.d("=================================================");
                log.d("index:%04x, cycleType:%02x, timeStamp:%d, index:%04x, %s", helper.net.htonl(rule.index), rule.cycleType, rule.timeStamp, rule.actionList.get(0).index, rule.name.replace(" ", "%"));
                fw.append("\n");
            }

            //write rule section
            fw.append(String.format("%s", FileSection.Rule.toString()));
            // Total minus scenes and schedules; this equals ruleCount when every item is a Rule,
            // Scene or Schedule.
            fw.append(String.format(" %04x\n", rules.size() - sceneCount - scheduleCount));
            log.d("%s %04x", FileSection.Rule.toString(), ruleCount);
            for(ControlRule rule : rules){
                if(rule.type != ControlItemType.Rule){
                    continue;
                }

                fw.append(String.format("%04x ", helper.net.htonl(rule.index)));
                fw.append(String.format("%02x ", rule.isAlarmRule? 1 : 0));
                log.d("=================================================");
                log.d("rule index:%04x isAlarm:%02x", helper.net.htonl(rule.index), rule.isAlarmRule? 1 : 0);

                // Only the first two conditions carry an algorithm token; parseRuleSection reads
                // one for exactly those two and ends the chain at the first LAST, which a third
                // condition always gets.
                int conditionIndex = 0;
                for(RuleBehavior condition : rule.conditionList){
                    fw.append(String.format("%04x ", condition.index));
                    log.d("condition index:%04x", condition.index);
                    if(conditionIndex < 2){
                        fw.append(String.format("%02x ", condition.algorithm));
                        log.d("algorithm:%02x", condition.algorithm);
                    }
                    conditionIndex++;
                }
                fw.append(String.format("%02x ", rule.actionList.size()));
                log.d("action size:%02x", rule.actionList.size());
                for (RuleBehavior action : rule.actionList){
                    fw.append(String.format("%04x ", action.index));
                    log.d("action index:%04x", action.index);
                }
                // The name is quoted and its spaces become '%', giving a token such as
                // "Front%door" including the quotes.
                String name = String.format("\"%s\"", rule.name.replace(" ", "%"));
                fw.append(name);
                // After the name come delayTime, seqKey and continuePushMsg, the order
                // parseRuleSection reads at offsets 2, 3 and 4 past the action indices.
                fw.append(String.format(" %02x", rule.delayTime));
                fw.append(String.format(" %02x", rule.seqKey));
                fw.append(String.format(" %02x", rule.continuePushMsg));

                log.d("%s delayTime:%02x, continuePushMsg:%02x", name, rule.delayTime, rule.continuePushMsg);
                fw.append("\n");
            }

            //write scene section
            fw.append(String.format("%s", FileSection.Scene.toString()));
            fw.append(String.format(" %04x\n", sceneCount));
            log.d("%s %04x", FileSection.Scene.toString(), sceneCount);
            for(ControlRule rule : rules){
                if(rule.type != ControlItemType.Scene){
                    continue;
                }

                fw.append(String.format("%04x ", helper.net.htonl(rule.index)));
                log.d("=================================================");
                log.d("rule index:%04x", helper.net.htonl(rule.index));

                // The scene's action count is written with four hex digits, while the rule section
                // uses two.
                fw.append(String.format("%04x ", rule.actionList.size()));
                log.d("action size:%02x", rule.actionList.size());
                for (RuleBehavior action : rule.actionList){
                    fw.append(String.format("%04x ", action.index));
                    log.d("action index:%04x", action.index);
                }
                String name = String.format("\"%s\"", rule.name.replace(" ", "%"));
                fw.append(name);
                fw.append(String.format(" %02x ", rule.seqKey));
                // mergeKey is appended as-is after seqKey; parseSceneSection reads it back as a
                // single token, so it must not contain a space.
                fw.append(rule.mergeKey);
                fw.append("\n");
            }


            fw.flush();
            fw.close();
        } catch (Exception e) {
            log.e(e);
        }

        // These tables hold objects owned by the rules; clearing them only empties the lists.
        conditionList.clear();
        actionList.clear();
    }

    /**
     * Replaces the active rule set: clears all condition bindings for the service, attaches each
     * rule's conditions and outputs to their OIDs, refills _list, and when bUpdateFile is set also
     * writes the file and notifies the gateway. loadRules calls it with bUpdateFile false; the
     * public overload passes true.
     */
    private void setRules(List<ControlRule> rules, boolean bUpdateFile, boolean isTmp){
        //clear binding data
        OID.clearAllCondition(_gateway.getService());
        //fill binding data
        for(ControlRule rule : rules) {
            // Each binding has its own try, so one failing behavior is logged and the rest still
            // bind.
            for (RuleBehavior condition : rule.conditionList) {
                try {
                    condition.oid.addCondition(condition);
                } catch (Exception e) {
                    log.e(e);
                }
            }

            for (RuleBehavior action : rule.actionList) {
                try {
                    action.oid.addOutput(action);
                } catch (Exception e) {
                    log.e(e);
                }
            }
        }

        //update rule data
        _list.clear();
        // The caller's rule objects themselves are stored, so later changes to them are seen
        // through getRules.
        for(ControlRule ctrlRule : rules)
            _list.add(ctrlRule);

        if(bUpdateFile) {
            //update rule file
            saveToFile(rules, isTmp);

            // The file is written first; then the control-rule OID is set with an empty value for
            // this bridge and the current scenario is applied again.
            _gateway.OID_GW_CTRL_CONTROL_RULE_V2.set("", false, (byte)_bridgeId);
            _gateway.getService().setScenario(_gateway.getService().getScenario(),true);
        }
    }

    /**
     * Writes the given rules and notifies the gateway as setRules does, but leaves _list and the
     * OID bindings as they are, so the rules in memory do not change. saveToFile still renumbers
     * and sorts the passed list.
     */
    public void setTmpRules(List<ControlRule> rules){
        saveToFile(rules, true);

        _gateway.OID_GW_CTRL_CONTROL_RULE_V2.set("", false, (byte)_bridgeId);
        _gateway.getService().setScenario(_gateway.getService().getScenario(),true);
    }

    /**
     * Rebuilds a colon-separated upper-case MAC from the compact form in the file, then asks the
     * service for the node of that MAC and product id on this gateway and bridge. For
     * "aabbccddeeff" the MAC becomes "AA:BB:CC:DD:EE:FF".
     */
    private Node findNodeFromMacAndPid(String nodeMacString, String nodePiString){
        StringBuilder stringBuilder = new StringBuilder();
        for(int i=0; i<nodeMacString.length(); i++){
            stringBuilder.append(nodeMacString.charAt(i));
            // A colon follows every second character except the final one, so an odd-length string
            // ends in a single character.
            if(((i + 1) % 2 == 0) && (i < (nodeMacString.length() -1))){
                stringBuilder.append(":");
            }
        }
        String nodeMac = stringBuilder.toString().toUpperCase();
        int productId = helper.str.toInt(nodePiString);

        return _gateway.getService().getNode(nodeMac, productId, _gateway, true, false, (byte) _bridgeId, false);
    }

    /**
     * Joins tokens from index to the end with single spaces and lowers the case; ["x", "On",
     * "Off"] from index 1 gives "on off". An index at or past the end gives an empty string.
     */
    private String getConstRuleValue(String[] str, int index){
        StringBuilder stringBuilder = new StringBuilder();

        for(int i=index; i<str.length; i++){
            stringBuilder.append(str[i]);
            if(i < (str.length -1)){
                stringBuilder.append(" ");
            }
        }

        return stringBuilder.toString().toLowerCase();
    }

    /**
     * Turns condition lines into RuleBehavior objects without an owner, keeping the file index so
     * rule lines can find them. A line is dropped when its node is not found, no OID matches, or
     * parsing throws. The type token selects one of three formats: the set-condition OID type, the
     * device info group type, or anything else, which is matched by text.
     */
    private List<RuleBehavior> parseConditionSection(List<String> conditionTextList){
        List<RuleBehavior> conditionList = new ArrayList<RuleBehavior>();
        conditionLoop:
        for(String condition : conditionTextList){
            String[] str = condition.split(" ");
            RuleBehavior behavior = new RuleBehavior(null);

            behavior.index = helper.str.toInt(str[0]);
            // idx is the number of relation indices that follow, so the fixed fields start at
            // idx+2; with idx 2 the MAC is str[9] and the product id str[10]. These reads lie
            // outside the try below, so a line too short for them throws to the caller.
            int idx = helper.str.toInt(str[1]);
            String mac = str[idx+7];
            String pid = str[idx+8];
            Node node = findNodeFromMacAndPid(mac, pid);
            if(node == null){
                log.w("[Condition] node is null, line: %s", condition);
                continue;
            }

            // The do-while(false) lets a branch leave with break when no OID matches; behavior.oid
            // then stays null and the check after the loop drops the line.
            do{
                try {
                    int cls = helper.str.toInt(str[idx+9]);
                    int type = helper.str.toInt(str[idx+10]);

                    if(type == _gateway.OID_GW_CTRL_SET_CONDITION.getID()){
                        // In the payload token, characters 4 to 7 are the behavior id, 8 and 9 the
                        // operator, and the rest the payload bytes.
                        int infoStrOffset = idx + 12;
                        int bId = helper.str.toInt(str[infoStrOffset].substring(4, 8));
                        int op = helper.str.toInt(str[infoStrOffset].substring(8, 10));
                        byte[] data = helper.str.toByteArray(str[infoStrOffset].substring(10, str[infoStrOffset].length()));
                        // The OID is the first on the node whose checkBehaviorId accepts the
                        // behavior id and class; its parseFromFilePayload turns the payload bytes
                        // back into the stored value.
                        List<OID> oidList = OID.getOIDList(node);
                        OID objOID = null;
                        for (OID objSearch : oidList){
                            if(objSearch.checkBehaviorId(bId, cls)){
                                objOID = objSearch;
                                break;
                            }
                        }

                        if(objOID == null){
                            break;
                        }

                        behavior.oid = objOID;
                        behavior.op = Operator.findById(op);
                        behavior.val = objOID.parseFromFilePayload(data);
                    }else if(type == _gateway.OID_DEV_INFO_GROUP.getID()){
                        int infoStrOffset = idx + 12;
                        int bId = helper.str.toInt(str[infoStrOffset].substring(4, 8));
                        // Same token layout as above, but the operator is taken from the operator
                        // field at idx+4 instead of from the payload token.
                        int op = helper.str.toInt(str[idx+4]);
                        byte[] data = helper.str.toByteArray(str[infoStrOffset].substring(10, str[infoStrOffset].length()));
                        List<OID> oidList = OID.getOIDList(node);
                        OID objOID = null;
                        for (OID objSearch : oidList){
                            if(objSearch.checkBehaviorId(bId, cls)){
                                objOID = objSearch;
                                break;
                            }
                        }

                        if(objOID == null){
                            break;
                        }

                        behavior.oid = objOID;
                        behavior.op = Operator.findById(op);
                        behavior.val = objOID.parseFromFilePayload(data);
                    }else{
                        // With no payload to decode, the rest of the line, joined and lowered, is
                        // compared against each OID's save string for candidate values, and the
                        // first exact match fixes both OID and value.
                        String foundString = getConstRuleValue(str, idx+9);
                        boolean bFound = false;
                        for (OID objSearch : OID.getOIDList(node)){
                            // Multi-choice OIDs are tried with values 0 up to
                            // getMultiChooseCount()-1, others with "1" and then "0"; these probes
                            // pass index 0 and a null operator.
                            if(objSearch.isMultiChooseType()){
                                for(int i = 0; i < objSearch.getMultiChooseCount(); i++){
                                    if(objSearch.getBehaviorSaveString(0, null, String.valueOf(i)).compareTo(foundString) == 0){
                                        behavior.oid = objSearch;
                                        behavior.val = String.valueOf(i);
                                        bFound = true;
                                        break;
                                    }
                                }
                            }else{
                                if(objSearch.getBehaviorSaveString(0, null, "1").compareTo(foundString) == 0){
                                    behavior.oid = objSearch;
                                    behavior.val = "1";
                                    bFound = true;
                                    break;
                                }

                                if(objSearch.getBehaviorSaveString(0, null, "0").compareTo(foundString) == 0){
                                    behavior.oid = objSearch;
                                    behavior.val = "0";
                                    bFound = true;
                                    break;
                                }
                            }

                            if(bFound){
                                break;
                            }
                        }
                        // Text-matched conditions always use Equal.
                        behavior.op = Operator.Equal;
                    }
                } catch (Exception e) {
                    log.e("[Condition] exception line: %s", condition);
                    log.e(e);
                    // The labelled continue goes to the next line of the outer loop instead of
                    // only leaving the do-while.
                    continue conditionLoop;
                }
            }while (false);

            // Reached with a null OID when a branch broke out or no text matched.
            if(behavior.oid == null){
                log.e("[Condition] oid is null, line: %s", condition);
                continue;
            }

            conditionList.add(behavior);
        }

        return conditionList;
    }

    /**
     * Turns action lines into owner-less RuleBehavior objects with operator Equal. Tokens are
     * index, node MAC, product id, then the OID save string, of which tokens 3 and 4 are ids and
     * token 6 the payload. Lines with an unknown node, no matching command OID, or a parse error
     * are logged and dropped.
     */
    private List<RuleBehavior> parseActionSection(List<String> actionTextList){
        List<RuleBehavior> actionList = new ArrayList<RuleBehavior>();
        for(String action : actionTextList) {
            String[] str = action.split(" ");
            RuleBehavior behavior = new RuleBehavior(null);

            behavior.index = helper.str.toInt(str[0]);
            Node node = findNodeFromMacAndPid(str[1], str[2]);
            if (node == null) {
                log.e("[Action] node is null, line: %s", action);
                continue;
            }

            try{
                int behaviorId = helper.str.toInt(str[3]);
                int groupId = helper.str.toInt(str[4]);
                byte[] data = helper.str.toByteArray(str[6]);
                // Only OIDs from getAllOptionalCommand are candidates, a different set than the
                // condition parser searches with getOIDList.
                List<OID> oidList = OID.getAllOptionalCommand(node);
                OID objOID = null;
                for (OID objSearch : oidList){
                    // The group id from token 4 is passed first and the behavior id from token 3
                    // second.
                    if(objSearch.checkBehaviorId(groupId, behaviorId)){
                        objOID = objSearch;
                        behavior.oid = objOID;
                        behavior.op = Operator.Equal;
                        behavior.val = objOID.parseFromFilePayload(data);
                        break;
                    }
                }

                if(behavior.oid == null){
                    log.e("[Action] oid is null, line: %s", action);
                }else{
                    actionList.add(behavior);
                }
            }catch (Exception e){
                log.e(e);
                log.e("[Action] exception line: %s", action);
            }
        }

        return actionList;
    }

    /**
     * The name is a single token because spaces were stored as '%'. The seqKey written after the
     * name is read when present. A schedule whose action index matches no parsed action is dropped.
     */
    private void parseScheduleSection(List<String> scheduleTextList, List<RuleBehavior> actionList, List<ControlRule> ruleList) throws Exception {
        // Line layout is index, cycleType, timeStamp, action index, name, seqKey. The timestamp is
        // parsed as a decimal long, matching the %d used when writing, while the other numbers go
        // through helper.str.toInt.
        for(String schedule : scheduleTextList){
            String[] str = schedule.split(" ");
            ControlRule rule = new ControlRule(this, false);
            rule.type = ControlItemType.Schedule;
            boolean foundAction = false;

            try {
                rule.index = helper.str.toInt(str[0]);
                rule.cycleType = helper.str.toInt(str[1]);
                rule.timeStamp = Long.parseLong(str[2]);

                RuleBehavior behavior = new RuleBehavior(rule);
                rule.actionList.add(behavior);
                // The action is found by its file index; the copy gets this schedule as owner and
                // ALGORITHM_LAST as its only action.
                int actionIndex = helper.str.toInt(str[3]);
                for (RuleBehavior action : actionList) {
                    if (action.index == actionIndex) {
                        behavior.copy(action);
                        behavior.owner = rule;
                        behavior.algorithm = ControlRule.ALGORITHM_LAST;
                        foundAction = true;
                        break;
                    }
                }
                if (str.length <= 4) {
                    rule.name = "Schedule";
                } else {
                    rule.name = str[4].replace("%", " ");
                }
                // Without a seqKey token the value left by the ControlRule constructor remains;
                // saveToFile assigns a fresh key when it is 0.
                if (str.length > 5) {
                    rule.seqKey = helper.str.toInt(str[5]);
                }

                if (foundAction) {
                    ruleList.add(rule);
                }
            }catch (Exception e){
                log.e(e);
                log.e("[Schedule] exception line: %s", schedule);
            }

        }
    }

    /**
     * Builds Rule items from lines of: index, alarm flag, a condition chain, action count, action
     * indices, quoted name, delayTime, seqKey, continuePushMsg. A rule is added only when every
     * referenced condition and action exists in the parsed tables; missing trailing fields take
     * defaults. Exceptions are logged per line.
     */
    private void parseRuleSection(List<String> ruleTextList, List<RuleBehavior> conditionList, List<RuleBehavior> actionList, List<ControlRule> ruleList) throws Exception {
        for(String rule : ruleTextList){
            if(TextUtils.isEmpty(rule))
                continue;

            String[] str = rule.split(" ");
            ControlRule ctrlRule = new ControlRule(this, false);
            ctrlRule.type = ControlItemType.Rule;
            boolean foundCondition = true;

            try {
                ctrlRule.index = helper.str.toInt(str[0]);
                ctrlRule.isAlarmRule = (helper.str.toInt(str[1]) == 1);

                int loadStringIndex = 2;
                int conditionCount = 0;
                // Each step reads a condition index and, for the first two conditions only, an
                // algorithm token; the chain ends at the first ALGORITHM_LAST. Tokens index, AND,
                // index, LAST after the alarm flag give two conditions and leave loadStringIndex
                // at 6, on the action count.
                while (true) {
                    RuleBehavior behavior = new RuleBehavior(ctrlRule);
                    ctrlRule.conditionList.add(behavior);

                    int conditionIndex = helper.str.toInt(str[loadStringIndex++]);
                    int algorithm = ControlRule.ALGORITHM_LAST;
                    if (conditionCount++ < 2){
                        algorithm = helper.str.toInt(str[loadStringIndex++]);
                    }

                    boolean foundCond = false;
                    for (RuleBehavior condition : conditionList) {
                        if (condition.index == conditionIndex) {
                            behavior.copy(condition);
                            behavior.owner = ctrlRule;
                            behavior.algorithm = algorithm;
                            foundCond = true;
                            break;
                        }
                    }
                    // An unknown condition index ends the chain; the rule is then dropped, though
                    // the fields after it are still read.
                    if (foundCond == false) {
                        foundCondition = false;
                        break;
                    }

                    if (algorithm == ControlRule.ALGORITHM_LAST) //last condition
                        break;
                }

                boolean foundAction = true;
                int actionCount = helper.str.toInt(str[loadStringIndex]);
                // Stops at the first action index not in the table, and reads no actions once a
                // condition is missing. Each copy is joined with AND except the last, which gets
                // LAST.
                for (int i=0; i<actionCount; i++) {
                    if (foundCondition == false || foundAction == false) {
                        break;
                    }

                    foundAction = false;
                    int actionIndex = helper.str.toInt(str[loadStringIndex+1+i]);
                    for (RuleBehavior action : actionList) {
                        if (action.index == actionIndex) {
                            RuleBehavior behavior = new RuleBehavior(ctrlRule);
                            ctrlRule.actionList.add(behavior);
                            behavior.copy(action);
                            behavior.owner = ctrlRule;
                            behavior.algorithm = (i==actionCount-1)?ControlRule.ALGORITHM_LAST:ControlRule.ALGORITHM_AND;
                            foundAction = true;
                            break;
                        }
                    }
                }

                //rule name, delay, seqKey and push flag follow the actions
                int nextIndex = loadStringIndex+1+actionCount;
                // Without a name token the rule is named "Rule" with no delay, and seqKey and
                // continuePushMsg are not set here.
                if(nextIndex >= str.length){
                    ctrlRule.name = "Rule";
                    ctrlRule.delayTime = 0;
                }else{
                    String ruleName = str[nextIndex].replace("%", " ");
                    // The '%' to space swap comes first, then the text between the first and last
                    // quote is taken, so the quoted token Front%door gives Front door. A token
                    // with no quote makes lastIndexOf return -1 and the whole token is used.
                    int ruleNameQuotationStart = ruleName.indexOf('\"') + 1;
                    int ruleNameQuotationEnd = ruleName.lastIndexOf('\"');
                    if(ruleNameQuotationStart == -1 || ruleNameQuotationEnd == -1){
                        ctrlRule.name = str[nextIndex].replace("%", " ");
                    }else{
                        ctrlRule.name = ruleName.substring(ruleNameQuotationStart, ruleNameQuotationEnd);
                    }

                    nextIndex = loadStringIndex+2+actionCount;
                    if(nextIndex >= str.length){
                        ctrlRule.delayTime = 0;
                    }else{
                        ctrlRule.delayTime = helper.str.toInt(str[nextIndex]);
                    }
                    //parse seqKey
                    nextIndex = loadStringIndex+3+actionCount;
                    if(nextIndex >= str.length){
                        // A missing seqKey defaults to the file index plus one, e.g. 1 for rule 0.
                        ctrlRule.seqKey = ctrlRule.index+1;
                    }else{
                        ctrlRule.seqKey = helper.str.toInt(str[nextIndex]);
                    }

                    // Moving loadStringIndex by 4 makes the push flag come from the old
                    // loadStringIndex+4+actionCount, one past the seqKey.
                    loadStringIndex = loadStringIndex+4;
                    nextIndex = loadStringIndex+actionCount;
                    //解析是否重複推播
                    if(nextIndex >= str.length){
                        ctrlRule.continuePushMsg = 0;
                    }else{
                        ctrlRule.continuePushMsg = helper.str.toInt(str[nextIndex]);
                    }
                }

                if(foundCondition == true && foundAction == true){
                    log.i("Load Rule: id=%d, name=%s, seqKey=%d, continuePushMsg=%d", ctrlRule.index, ctrlRule.name, ctrlRule.seqKey, ctrlRule.continuePushMsg);
                    ruleList.add(ctrlRule);
                }
            }catch (Exception e){
                log.e(e);
                log.e("[Rule] exception line: %s", rule);
            }
        }
    }

    /**
     * Builds Scene items from lines of: index, action count, action indices, quoted name, seqKey,
     * mergeKey. Scenes are never alarm rules and have no delay; a scene is kept only if all its
     * actions are found.
     */
    private void parseSceneSection(List<String> sceneTextList, List<RuleBehavior> actionList, List<ControlRule> ruleList) throws Exception {
        for(String scene : sceneTextList){
            if(TextUtils.isEmpty(scene)){
                continue;
            }

            String[] str = scene.split(" ");
            ControlRule ctrlRule = new ControlRule(this, false);

            try {
                ctrlRule.type = ControlItemType.Scene;
                ctrlRule.index = helper.str.toInt(str[0]);
                ctrlRule.isAlarmRule = false;
                ctrlRule.delayTime = 0;

                int loadStringIndex = 1;
                int actionCount = helper.str.toInt(str[loadStringIndex]);
                boolean foundAction = true;
                for (int i=0; i<actionCount; i++){
                    foundAction = false;
                    int actionIndex = helper.str.toInt(str[loadStringIndex+1+i]);
                    for (RuleBehavior action : actionList){
                        if (action.index == actionIndex){
                            RuleBehavior behavior = new RuleBehavior(ctrlRule);
                            ctrlRule.actionList.add(behavior);
                            behavior.copy(action);
                            behavior.owner = ctrlRule;
                            behavior.algorithm = (i == actionCount -1)?ControlRule.ALGORITHM_LAST:ControlRule.ALGORITHM_AND;
                            foundAction = true;
                            break;
                        }
                    }

                    // The first missing action ends the loop and the scene is dropped, though name
                    // and keys are still parsed.
                    if (foundAction == false)
                        break;
                }

                int nextIndex = loadStringIndex+1+actionCount;
                // Without a name the scene is called "Scene" and seqKey and mergeKey are left as
                // the constructor set them.
                if (nextIndex >= str.length){
                    ctrlRule.name = "Scene";
                }else{
                    String sceneName = str[nextIndex].replace("%", " ");
                    int sceneNameQuotationStart = sceneName.indexOf('\"') + 1;
                    int sceneNameQuotationEnd = sceneName.lastIndexOf('\"');
                    if(sceneNameQuotationStart == -1 || sceneNameQuotationEnd == -1){
                        ctrlRule.name = str[nextIndex].replace("%", " ");
                    }else{
                        ctrlRule.name = sceneName.substring(sceneNameQuotationStart, sceneNameQuotationEnd);
                    }

                    nextIndex = loadStringIndex+2+actionCount;
                    if(nextIndex >= str.length){
                        // A missing seqKey defaults to index+1 and a missing mergeKey becomes
                        // empty.
                        ctrlRule.seqKey = ctrlRule.index + 1;
                    }else{
                        ctrlRule.seqKey = helper.str.toInt(str[nextIndex]);
                    }

                    nextIndex = loadStringIndex+3+actionCount;
                    if(nextIndex >= str.length){
                        ctrlRule.mergeKey = "";
                    }else{
                        ctrlRule.mergeKey = str[nextIndex];
                    }
                }

                if(foundAction == true){
                    log.i("Load Scene: id=%d, name=%s, seqKey=%d", ctrlRule.index, ctrlRule.name, ctrlRule.seqKey);
                    ruleList.add(ctrlRule);
                }
            }catch (Exception e){
                log.e(e);
                log.e("[Rule] exception line: %s", scene);
            }
        }
    }

    /**
     * Clears every rule's scenario flags, then sets them from lines of: scenario id, schedule
     * count and indices, rule count and indices, optional scene count and indices. Each index is
     * matched against the index field of the first rule of the right type; an unmatched index is
     * skipped silently. Lines with a scenario id of Scenario.MAX.id or more are ignored, and a
     * parse error stops only that line, keeping flags it already set.
     */
    private void parseScenarioSection(List<String> scenarioTextList, List<ControlRule> ruleList){
        //reset old setting
        for(ControlRule ctrlRule : ruleList){
            // Reset first so a rule absent from every scenario line ends up in no scenario.
            for (int i=0; i<ctrlRule.isScenario.length; i++){
                ctrlRule.isScenario[i] = false;
            }
        }

        for (String scenario : scenarioTextList){
            String[] str = scenario.split(" ");
            int loadStringIndex = 0;
            log.i("str:%s", scenario);

            try{
                int scenarioId = helper.str.toInt(str[loadStringIndex++]);
                if(scenarioId >= Scenario.MAX.id){
                    continue;
                }

                log.i("scenarioId:%d", scenarioId);
                int numberOfSchedule = helper.str.toInt(str[loadStringIndex++]);
                log.i("numberOfSchedule:%d", numberOfSchedule);
                for (int i =0; i<numberOfSchedule; i++){
                    int scheduleIndex = helper.str.toInt(str[loadStringIndex++]);
                    //標記屬於那一種情境
                    for (ControlRule ctrlRule : ruleList){
                        if (ctrlRule.type != ControlItemType.Schedule){
                            continue;
                        }

                        if (ctrlRule.index != scheduleIndex){
                            continue;
                        }

                        ctrlRule.isScenario[scenarioId] = true;
                        break;
                    }
                }

                int numberOfRule = helper.str.toInt(str[loadStringIndex++]);
                log.i("numberOfRule:%d", numberOfRule);
                for (int i=0; i<numberOfRule; i++){
                    int ruleIndex = helper.str.toInt(str[loadStringIndex++]);
                    for (ControlRule ctrlRule : ruleList){
                        if (ctrlRule.type != ControlItemType.Rule){
                            continue;
                        }

                        if (ctrlRule.index != ruleIndex){
                            continue;
                        }

                        ctrlRule.isScenario[scenarioId] = true;
                        break;
                    }
                }

                // The scene part is optional, so a line ending after the rule indices is still
                // accepted.
                if (loadStringIndex < str.length) {
                    int numberOfScene = helper.str.toInt(str[loadStringIndex++]);
                    log.i("numberOfScene:%d", numberOfScene);
                    for (int i = 0; i < numberOfScene; i++){
                        int sceneIndex = helper.str.toInt(str[loadStringIndex++]);
                        for (ControlRule ctrlRule : ruleList) {
                            if (ctrlRule.type != ControlItemType.Scene) {
                                continue;
                            }

                            if (ctrlRule.index != sceneIndex) {
                                continue;
                            }

                            ctrlRule.isScenario[scenarioId] = true;
                            break;
                        }
                    }
                }
            }catch (Exception e){
                log.e(e);
                log.e("[Scenario] exception line: %s", scenario);
            }
        }
    }

    /**
     * Returns the live internal list, not a copy; it is null after onDestroy.
     */
    public List<ControlRule> getRules(){
        return _list;
    }

    /**
     * Returns local midnight of today in epoch seconds plus clock, so clock is seconds since
     * midnight; clock 3600 gives today 01:00 local time. Returns 0 if the date cannot be parsed.
     */
    public long getTodayTick(long clock) {
        long tick = 0;

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        // Formatting and parsing the date drops the time of day, and SimpleDateFormat uses the
        // default time zone, so the midnight is local.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Date date = null;
        try {
            // Calendar months start at 0, hence month + 1.
            date = format.parse(String.format("%d/%d/%d", year, month + 1, day).replace("'", ""));
        } catch (ParseException e) {
            log.e(e);
        }
        if (date != null) {
            tick = (date.getTime() / 1000) + clock;
        }

        return tick;
    }

    /**
     * Public entry point; it always rewrites the file and notifies the gateway.
     */
    public void setRules(List<ControlRule> rules, boolean isTmp){
        setRules(rules, true, isTmp);
    }

    /**
     * Re-evaluates the whole condition chain of the changed behavior's owner and logs the
     * expression followed by " Match" when it holds; a false result returns without logging.
     * Conditions combine strictly left to right using the algorithm of the previous condition,
     * with no precedence between AND and OR.
     */
    public void onConditionMatchChanged(RuleBehavior objChangeBehavior){
        ControlRule objParentRule = objChangeBehavior.owner;
        _dbgMsgBuilder.setLength(0);
        _dbgMsgBuilder.append("Rule ");
        List<RuleBehavior> listAlarmCondition = null;
        Boolean bFinalResult = true;
        if(objParentRule.isAlarmRule){
            listAlarmCondition = new ArrayList<RuleBehavior>();
        }

        for(int i=0; i<objParentRule.conditionList.size(); i++) {
            RuleBehavior objBehavior = objParentRule.conditionList.get(i);
            if(objBehavior == null) {
                continue;
            }

            // A condition not yet evaluated (isMatch null) counts as not matching.
            Boolean bIsMatch = (objBehavior.isMatch == null) ? false : objBehavior.isMatch;

            if(listAlarmCondition != null && bIsMatch){
                listAlarmCondition.add(objBehavior);
            }

            if (i == 0) {
                bFinalResult = bFinalResult && bIsMatch;
            } else {
                RuleBehavior objPrevBehavior = objParentRule.conditionList.get(i - 1);
                // The join comes from the previous condition. With matches true, false, true and
                // algorithms OR, AND, LAST the result is true, then true || false = true, then
                // true && true = true, so the rule matches. An algorithm other than AND or OR
                // leaves the result unchanged and adds no operator to the message.
                switch (objPrevBehavior.algorithm) {
                    case ControlRule.ALGORITHM_AND: {
                        bFinalResult = bFinalResult && bIsMatch;
                        if (i != 0)
                            _dbgMsgBuilder.append(" && ");
                    }
                    break;

                    case ControlRule.ALGORITHM_OR: {
                        bFinalResult = bFinalResult || bIsMatch;
                        if (i != 0)
                            _dbgMsgBuilder.append(" || ");
                    }
                    break;
                }
            }

            // Each condition adds its node, OID name, operator and value to the message.
            _dbgMsgBuilder.append(String.format("%s' %s %s %s", objBehavior.oid.getOwner().toString(), objBehavior.oid.getName(), objBehavior.op.toString(), objBehavior.val));
        }

        if(!bFinalResult){
            return;
        }

        _dbgMsgBuilder.append(" Match");
        log.i(_dbgMsgBuilder.toString());
    }

    /**
     * Adds .tmp when isTmp is true; saveToFile always writes the .tmp name, while loadRules reads
     * the plain one.
     */
    public String getRuleFileName(boolean isTmp){
        return _ruleFileName + (isTmp?".tmp":"");
    }
}
