/*
 * Loads three quest tables from bundled data files and runs quests as scripts of result records.
 * Each table holds 4-byte records: conditions are (questId, type, level, point) and results are
 * (questId, type, note, target). tryStart picks a quest whose condition matches the event and
 * whose state and item prerequisites allow it, then gathers that quest's result indices in table
 * order. Each later advance call applies one result, and the call after the last one clears the
 * event flags and marks the quest done. triggerAutomatic re-applies map-changing results of
 * finished quests without waiting.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class QuestManager implements GameConstants {

    /**
     * Indexed by (questId - 1) * 4; only bytes 1, 2 and 3 of each record are read here, as
     * in-progress, done and redoable flags.
     */
    static byte[] questStates; // byte_quests.dat，4 字节/条
    byte[] conditions;         // byte_qConditions.dat，4 字节/条（条件）
    static byte[] results;     // byte_qResults.dat，4 字节/条（结果）
    GameCanvas game;
    int[] matchedResults; // 当前匹配的 result 索引列表
    int resultIndex = 0;          // 执行到第几个
    static int activeQuestId = 0;    // 当前即将执行的  ID

    static boolean petFightsAlone = false;  // 任务 29 触发类型 12 结果时置位的标志
    int conditionCount;   // byte_qConditions.dat 条件条数
    /**
     * The 217 is only a starting value; load replaces it with the table length divided by 4.
     */
    int resultCount = 217;       // byte_qResults.dat 结果条数

    public QuestManager(GameCanvas game) { this.game = game; }

    // ========== 加 载 ==========
    public void load() {
        // Releasing the old tables before reading lets a second load not hold two copies of each
        // table at once.
        questStates = null;
        conditions = null;
        results = null;

        questStates = readQuestTable("byte_quests");//任务状态表 byte_quests.dat（.jar中）

        conditions = readQuestTable("byte_qConditions");//任务条件表 byte_qConditions.dat（.jar中）
        conditionCount = conditions.length / 4;

        results = readQuestTable("byte_qResults");//任务结果表 byte_qResults.dat（.jar中）
        resultCount = results.length / 4;
    }

    // ========== 工 具 ==========
    byte[] readQuestTable(String fileName) {
        // 读取文件头 2 字节的高低位
        byte[] header = new byte[4];
        // Only the first two bytes are filled; the other two stay zero and are never read.
        readResource("/data/" + fileName + ".dat", header, 0, 2);

        // 动态分配表数据大小（低位 + 高位*128）
        byte[] data = new byte[header[0] * 128 + header[1]];
        // 读取全部条目内容（跳过头部2字节）
        readResource("/data/" + fileName + ".dat", data, 2, data.length);
        return data;
    }

    void readResource(String path, byte[] buffer, int skipBytes, int readLength) {
        // 读取文件（跳过文件头部若干字节，读取指定长度数据）
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));
            is.skipBytes(skipBytes);
            is.read(buffer, 0, readLength);
            is.close();
        } catch (IOException e) {
            System.out.println("Error");
        }
    }

    // ========== 对 话 中 的 任 务 开 场 ==========

    public boolean tryStart(int level, int point, int type) {
        // A return of 0 means no match, because quest ids start at 1 and findCondition returns 0
        // when nothing fits.
        int questId = findCondition(level, point, type);
        if (questId > 0) {
            GameCanvas.inEvent = true;
            activeQuestId = questId;

            // 预解析该任务的 result 列表
            // 先统计该任务在 results 中的条数
            int count = 0;
            // The first pass only counts, so the array can be sized exactly; the second pass fills
            // it in the same order, and that order is the order in which advance plays the
            // results.
            for (int i = 0; i < resultCount; i++) {
                int resultTarget = results[i * 4];
                if (resultTarget == activeQuestId) count++;
            }
            // 按表中顺序收集 result 索引
            matchedResults = new int[count];
            int k = 0;
            for (int i = 0; i < resultCount; i++) {
                int resultTarget = results[i * 4];
                if (resultTarget == activeQuestId) matchedResults[k++] = i;
            }
            // Restarting at 0 makes the next advance apply the first matched result.
            resultIndex = 0;
            return true;
        }
        return false;
    }

    private int findCondition(int level, int point, int type) {
        // 扫描条件表，返回满足当前关卡/事件点/类型的 questId
        for (int i = 0; i < conditionCount; i++) {
            // 若条件类型不匹配，跳过
            if (!(conditions[i*4+1] == type)) continue;

            // 关卡号 + 1
            if (!(conditions[i*4+2] == level)) continue;

            // 事件点
            if (!(conditions[i*4+3] == point)) continue;
            //条件表中的第一个字节对应本任务的 ID
            // 只允许“未完成的待触发任务”或“已完成的可重做任务”进入
            if (((isFlagSet(conditions[i*4], 1)))// 1未完成/进行中
                    && (!(isFlagSet(conditions[i*4], 2)))// 2已完成
                    | (isFlagSet(conditions[i*4], 3)) // 3可重做
                    && isUnblocked(conditions[i*4])){
                return conditions[i*4];

            }
        }
        return 0;
    }

    private boolean isUnblocked(int questId) {
        // 检查该任务的所有前置条件（condition type=0）是否满足
        for (int i = 0; i < conditionCount; i++) {
            if (!(conditions[i * 4] == questId))
                continue;
            // Type 0 records are item prerequisites: byte 2 is the item index and byte 3 the
            // minimum count held.
            if (conditions[i * 4 + 1] == 0 // 前置条件类型：物品
                    && GameCanvas.menu.itemCounts[conditions[i * 4 + 2]] < conditions[i * 4 + 3])
                return false;
        }
        return true;
    }

    private boolean hasConditionOnLevel(int questId, int level) {
        // 检查某任务的条件表中是否有第 3 字节（关卡号 + 1）等于指定值的条目
        for (int i = 0; i < conditionCount; i++) {
            if ((conditions[4*i] == questId )
                    && (conditions[4*i + 2] == level ))
                return true;
        }
        return false;
    }

    /** 读取 questStates 中某任务某状态字节是否非 0。 */
    private boolean isFlagSet(int questId, int index) {
        // Quest id 0 returns false instead of reading at index -4 + index.
        return (questId != 0) && (questStates[(questId - 1) * 4 + index] != 0);
    }

    // ========== 推 进 ==========
    public void advance(int questId) {
        // matchedResults is set only by tryStart, so advance must follow a successful tryStart.
        // The call after the last result applies nothing and does the cleanup instead.
        if (resultIndex == matchedResults.length) {
            // 全部 result 执行完毕：清理标志
            GameCanvas.inEvent = false;
            GameCanvas.ifShowface = false;
            GameCanvas.waiting = true;
            // 非可重做任务：清除进度字节并标记为已完成
            if (!(isFlagSet(questId, 3))) {
                // A redoable quest keeps its flags, so findCondition can pick it again.
                questStates[(questId - 1) * 4 + 1] = 0;
                questStates[(questId - 1) * 4 + 2] = 1;
            }
            return;
        }
        int ri = matchedResults[resultIndex];
        applyResult(questId, results[ri*4+1], results[ri*4+2], results[ri*4+3], false);// 执行结果
        resultIndex++;
    }
    public void triggerAutomatic() {
        // 对状态字节 2 已置位的任务，重新应用类型 1/4 的结果
        for (int i = 0; i < resultCount; i++) {
            // This needs the done flag set. Only map-changing types 1 and 4 are replayed, and with
            // silent true, so the usual 30-frame pause is skipped.
            if (isFlagSet((results[i*4]), 2) && (results[i*4+1] == 1 || results[i*4+1] == 4)) {
                applyResult(results[i*4],results[i*4+1],results[i*4+2],results[i*4+3], true);
            }
        }
    }
    // ========== 结 果 应 用 ==========
    /** 按 type 执行单条结果效果。 */
    private void applyResult(int questId, int type, byte note, byte target, boolean silent) {
        // Types not listed below, such as 10 or 15, do nothing.
        switch (type) {
            // 1: 解锁/更新某地图的某个格子（例如打开门）
            case 1:
                // note holds the level plus 1, so a note of 3 acts only while level is 2.
                if (GameCanvas.level == note - 1) {
                    // target is a 1-based point index into pointData, which has 3 bytes per point.
                    // For target 2, the cell is pieceTypes[pointData[4]][pointData[5]].
                    MapData.pieceTypes[GameCanvas.pointData[(target - 1) * 3 + 1]]
                            [GameCanvas.pointData[(target - 1) * 3 + 2]] = 0;
                    MapData.needsRedraw = true;
                    if (!silent)
                        game.waitFrame(30); // 等待 30 帧
                }
                break;

            // 2: 朝向设置
            case 2:
                game.facing = note;
                break;

            // 3: 发放/移除道具
            case 3:
                GameCanvas.menu.addItem(note, target);
                break;

            // 4: 设置某关卡某格子（地图事件点）
            case 4:
                // The cell is changed only if the quest has a condition record whose level byte
                // equals the current level plus 1.
                if (hasConditionOnLevel(questId, GameCanvas.level + 1)) {
                    MapData.pieceTypes[GameCanvas.pointData[(note - 1) * 3 + 1]]
                            [GameCanvas.pointData[(note - 1) * 3 + 2]] = target;
                    MapData.needsRedraw = true;
                    // This extra 50-frame wait does not check silent, so it also runs during
                    // triggerAutomatic.
                    if (questId == 0x31 && target == 10)
                        game.waitFrame(50); // 特殊任务等待更久
                    if (!silent)
                        game.waitFrame(30);
                }
                break;

            // 5: 移动到目标并置位 ifShowface
            case 5:
                game.walkToTarget(note, target);
                // Setting ifShowface here is what later lets type 8 start its story.
                if (!GameCanvas.ifShowface)
                    GameCanvas.ifShowface = true;
                break;

            // 6: 打开商店，按主角等级选择货单
            case 6:
                InventoryScreen.buyMode = true;
                InventoryScreen.shopOpen = true;
                // Shop tiers are list 0 below level 5, list 1 for levels 5 to 9, and list 2 from
                // level 10.
                if(BattleScreen.level < 5) {
                    GameCanvas.shopList = 0;
                }else if(BattleScreen.level < 10){
                    GameCanvas.shopList = 1;
                }else{
                    GameCanvas.shopList = 2;
                }
                break;

            // 7: 修改某任务状态键值（例如把 questStates[note] 的第二字节设为 target）
            case 7:
                // note is a 1-based quest id here; 0 is ignored, since it would index before the
                // table.
                if (note != 0)
                    questStates[(note - 1) * 4 + 1] = target;
                break;

            // 8: 开启故事/胜利面板
            case 8:
                // For these two quests the story always starts; for others it starts only if an
                // earlier type 5 result, or other code, set ifShowface.
                if (questId == 0x26 || questId == 0x2e) {
                    GameCanvas.ifShowface = true; // 任务 38/46：强制置位
                }
                if (GameCanvas.ifShowface) {
                    game.startStory(note);
                }
                break;

            // 9: 显示胜利界面
            case 9:
                game.showWin();
                break;

            // 11: 初始化效果
            case 11:
                game.initEffect();
                break;

            // 12: 开始战斗关卡
            case 12:
                if (questId == 0x1d) {// 任务id29
                    petFightsAlone = true;
                }
                // The stage list passed holds just the one stage, note.
                GameCanvas.battle.startStage(new byte[]{note}, false, target);
                break;

            // 13: 解锁技能并提示
            case 13:
                GameCanvas.menu.learnedSkills[note] = 1;
                game.showNotice("學會 " + GameCanvas.gameData.skillNames[note]);
                break;

            // 14: 跳转地点
            case 14:
                System.gc(); // 主动触发 GC
                GameCanvas.startIndex = target;
                // Both values are applied through state 5; note is again the level plus 1.
                GameCanvas.level = note - 1;
                GameCanvas.showGoto = true;
                game.changeState((byte)5); // goto
                break;

            // 16: 调用 initBird
            case 16:
                game.initBird();
                break;

            // 17: 切换菜单页面
            case 17:
                InventoryScreen.diaryPage = note;
                GameCanvas.diaryHintShown = true;
                break;

            // 18: 置位 BattleScreen.hasPet
            case 18:
                BattleScreen.hasPet = true;
                break;

            // 19: 调用 showUnfinished
            case 19:
                game.showUnfinished();
                break;
        }
    }
}
