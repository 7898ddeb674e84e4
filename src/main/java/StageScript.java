/**
 * Holds the text for one stage of a turn-based battle game: dialogue lines with their speakers,
 * victory and failure condition text, a story intro, and taunt lines for stages 100 to 102.
 * loadStage reads stageId from the shared BattleCanvas and clears every per-stage table to null.
 * It then fills only the slots that belong to that stage. A story stage n from 1 to 22 writes row
 * n-1 of dialogue and speakers, and index n-1 of victoryConditions and storyTexts. The tables hold
 * nothing for a stage until loadStage has run with its stageId set, while the fixed strings are
 * set once at construction and loadStage never touches them.
 */
public class StageScript {

	/**
	 * The canvas whose stageId decides which entries loadStage fills; it is set once in the
	 * constructor and read on every loadStage call.
	 */
	BattleCanvas game;

	/**
	 * The row is the stage id minus one and the column is the line's position within that stage,
	 * so stage 3's third line sits at [2][2]. Each cell pairs with the same cell in speakers. 22
	 * rows cover stages 1 to 22, and the longest stage, stage 1, uses columns 0 to 20. After
	 * loadStage at most one row holds text and every other cell is null.
	 */
	String[][] dialogue = new String[22][22];

	/**
	 * Same shape and indexing as dialogue. Two-character names are written with two spaces between
	 * the characters, as in "关  羽", while three- and four-character names have none, so new
	 * entries should follow the same form.
	 */
	String[][] speakers = new String[22][22];

	/**
	 * Filled only when stageId is 100, at indices 0 to 5; for any other stage every slot is null
	 * after loadStage.
	 */
	String[] monsterLines = new String[20];

	/**
	 * Filled only for stage 101, indices 0 to 5; index 3 is the one line that differs from the
	 * other two taunt arrays.
	 */
	String[] demonLines = new String[20];

	/**
	 * Filled only for stage 102, indices 0 to 5, with the same text as monsterLines.
	 */
	String[] hellLines = new String[20];

	String[] unusedBuffer = new String[35];

	/**
	 * Index is stage id minus one. Each entry packs the victory line and the failure line into one
	 * string, split by a newline.
	 */
	String[] victoryConditions = new String[22];

	/**
	 * Index is stage id minus one, holding the intro narration for that stage only.
	 */
	String[] storyTexts = new String[22];

	/**
	 * Only index 0 is ever written, and the same notice is used for all of stages 100, 101 and
	 * 102.
	 */
	String[] adventureNotice = new String[3];

	/**
	 * Index is stage id minus 100, so only indices 0 to 2 are written; indices 3 and 4 are only
	 * ever cleared.
	 */
	String[] exploreObjectives = new String[5];

	/**
	 * Written by loadStage only when stageId is 10, as a second condition text beside
	 * victoryConditions[9]. The clearing loops at the start of loadStage do not include this
	 * field.
	 */
	String specialObjective = new String();

	/**
	 * These texts are fixed at construction and do not depend on stageId, so reloading a stage
	 * leaves them as they are.
	 */
	String introText = "你已进入三国世界......";

	String cavalryDescription = "骑兵：拥有强大的攻击力和快速的移动能力";

	String infantryDescription = "步兵：拥有高强度的物理和魔法防御，并且有着很高的生命值，人称“血牛”或“肉盾”";

	String strategistDescription = "军师：拥有强大的魔法攻击能力和魔法防御能力，但物理防御低，生命值也少";

	String endingText = "终于,刘备统一了全中国,但是由于龙之子没完成收集套装的任务,左慈无法让他回到现代,龙之子只能留在三国世界里.";

	String dreamEpilogue = "龙之子只觉得眼前一黑就不省人事了.醒来后发现周围的一切仍然是那么的熟悉,之前发生的一切似乎只是一场梦.";

	/**
	 * Only stores the canvas; all per-stage tables stay null until loadStage is called.
	 */
	public StageScript(BattleCanvas battleCanvas) {
		game = battleCanvas;
	};

	/** 加载关卡脚本 */
	public void loadStage() {

		// Every table is reset before filling so that entries from the previous stage do not
		// remain. For example, loading stage 2 after stage 1 leaves row 0 of dialogue and speakers
		// all null, and only row 1 holds text.
		for (int m = 0; m < 22; m++) {
			for (int n = 0; n < 22; n++) {
				dialogue[m][n] = null;
				speakers[m][n] = null;
			}
		}

		// One loop clears all three taunt arrays because they share the length 20.
		for (int n = 0; n < 20; n++) {
			monsterLines[n] = null;
			demonLines[n] = null;
			hellLines[n] = null;
		}

		for (int n = 0; n < 22; n++) {
			victoryConditions[n] = null;
		}

		for (int n = 0; n < 22; n++) {
			storyTexts[n] = null;
		}

		for (int n = 0; n < 3; n++) {
			adventureNotice[n] = null;
		}

		// All five slots are cleared, including indices 3 and 4, which no stage writes.
		for (int n = 0; n < 5; n++) {
			exploreObjectives[n] = null;
		}

		// Each stage block is a separate if rather than an else-if, so every comparison runs. A
		// stageId outside 1 to 22 and 100 to 102, such as 0 or 50, matches nothing and leaves
		// every per-stage table null. Stage 1 writes row 0, columns 0 to 20 without gaps: 21
		// lines, the most of any stage, still within the 22 columns.
		if (game.stageId == 1) {
			speakers[0][0] = "龙之子";
			dialogue[0][0] = "......我怎么会穿成这个样子？我不是在拍“黄金甲”吧？";
			speakers[0][1] = "左  慈";
			dialogue[0][1] = "龙之子......";
			speakers[0][2] = "龙之子";
			dialogue[0][2] = "（东张西望）龙之子？谁叫这么土的名字啊？笑死人了......哈哈！！";
			speakers[0][3] = "左  慈";
			dialogue[0][3] = "别找了，你就是龙之子啊。";
			speakers[0][4] = "龙之子";
			dialogue[0][4] = "我是龙之子？你表开玩笑好不好，我可是人见人爱的“小强”耶！";
			speakers[0][5] = "龙之子";
			dialogue[0][5] = "对了,你是谁呀？我怎么会变成这个样子？这是哪啊？我不是在演“黄金甲”吧？";
			speakers[0][6] = "左  慈";
			dialogue[0][6] = "我是左慈。“黄金甲”是什么东西？";
			speakers[0][7] = "龙之子";
			dialogue[0][7] = "左慈？三国？不是吧。";
			speakers[0][8] = "左  慈";
			dialogue[0][8] = "龙之子，你是众神选来辅佐刘备的。";
			speakers[0][9] = "龙之子";
			dialogue[0][9] = "刘备？他在哪啊？";
			speakers[0][10] = "左  慈";
			dialogue[0][10] = "在你去找刘备前我要先试试你的实力，不然在这乱世中你是无法生存的！";
			speakers[0][11] = "龙之子";
			dialogue[0][11] = "试？怎么试？不会是真人PK吧？";
			speakers[0][12] = "左  慈";
			dialogue[0][12] = "你只需打败你眼前的这些士兵你就可以通过考验了。";
			speakers[0][13] = "龙之子";
			dialogue[0][13] = "这么多？怎么打啊？能不能少点呀？";
			speakers[0][14] = "左  慈";
			dialogue[0][14] = "你以后遇到的对手比这些强上百倍，这只是刚刚开始......";
			speakers[0][15] = "龙之子";
			dialogue[0][15] = "顶你个肺啊，终于到你这了，我还以为要和你永别了。";
			speakers[0][16] = "左  慈";
			dialogue[0][16] = "龙之子，你已经通过了考验，我可以带你去找刘备了。";
			speakers[0][17] = "左  慈";
			dialogue[0][17] = "你必须要在辅佐刘备的过程中收集齐只属于你自己的四件炎龙神器。";
			speakers[0][18] = "左  慈";
			dialogue[0][18] = "你拥有了它们，才有可能回到属于你的世界。";
			speakers[0][19] = "龙之子";
			dialogue[0][19] = "你不是耍我吧，那么大的中国你叫我去哪找啊？";
			speakers[0][20] = "左  慈";
			dialogue[0][20] = "一切皆靠缘分......";
		}

		// Same rule as every story stage: stage 2 writes row 1. A stage's lines are numbered from
		// column 0 up with no gaps.
		if (game.stageId == 2) {
			speakers[1][0] = "龙之子";
			dialogue[1][0] = "没天理啊！还是被曹军劫了军粮，还好保住了小命，赶快找到刘备一起逃命去。";
			speakers[1][1] = "关  羽";
			dialogue[1][1] = "大哥，汝南已经丢了，我们已经被包围了，我们一起冲杀出去。";
			speakers[1][2] = "赵  云";
			dialogue[1][2] = "主公，我来断后，你们冲杀出去。";
			speakers[1][3] = "刘  备";
			dialogue[1][3] = "子龙，拜托你了，二弟，三弟，冲啊。";
			speakers[1][4] = "曹  操";
			dialogue[1][4] = "不要让刘备跑了。";
			speakers[1][5] = "龙之子";
			dialogue[1][5] = "我的妈呀，终于跑出来了。主公，我们去荆州找刘表吧。";
			speakers[1][6] = "刘  备";
			dialogue[1][6] = "也只能这样了。";
		}

		if (game.stageId == 3) {
			speakers[2][0] = "龙之子";
			dialogue[2][0] = "又被曹军包围了......（还好和赵云在一起，应该是安全的）。";
			speakers[2][1] = "赵  云";
			dialogue[2][1] = "龙之子，小主公的性命就在我们手里了，我们一定要保护他冲出去。";
			speakers[2][2] = "龙之子";
			dialogue[2][2] = "子龙，我来断后，你保护小主公。（怎么感觉这句话应该是他说的才对？？）";
			speakers[2][3] = "赵  云";
			dialogue[2][3] = "拜托你了。";
			speakers[2][4] = "曹  操";
			dialogue[2][4] = "不许放冷箭，要活捉他们";
			speakers[2][5] = "龙之子";
			dialogue[2][5] = "小心......";
			speakers[2][6] = "吕  布";
			dialogue[2][6] = "吼吼......";
			speakers[2][7] = "龙之子";
			dialogue[2][7] = "Oh，my god!!，怎么会是吕布？他不是挂了吗？完蛋了，他没挂看来我要挂了......";
			speakers[2][8] = "龙之子";
			dialogue[2][8] = "和赵云在一起真是放心啊，这样也能跑出来......";
			speakers[2][9] = "赵  云";
			dialogue[2][9] = "终于安全了，我们找主公去。";
		}

		if (game.stageId == 4) {
			speakers[3][0] = "龙之子";
			dialogue[3][0] = "难道这就是传说中的幻境？";
			speakers[3][1] = "诸葛亮";
			dialogue[3][1] = "这里就是虚幻之境，传说中的四大神器应该就在这里。";
			speakers[3][2] = "龙之子";
			dialogue[3][2] = "感觉我要找的东西不在这里，这里应该藏着其它的神器";
			speakers[3][3] = "诸葛亮";
			dialogue[3][3] = "这里的敌人是越来越强的，我们现在实力只能消灭第一块大陆的敌人。";
			speakers[3][4] = "诸葛亮";
			dialogue[3][4] = "每消灭一块大陆的敌人我们都有机会离开这里";
			speakers[3][5] = "龙之子";
			dialogue[3][5] = "怎么什么宝贝都没。不是有什么神器的吗？";
			speakers[3][6] = "诸葛亮";
			dialogue[3][6] = "四大神器是由后面的神兽看管的，等我们实力增强了再来取。";
			speakers[3][7] = "朱  雀";
			dialogue[3][7] = "大胆的人类，竟然擅闯我栖息的领地，我要好好教训你们。";
		}

		if (game.stageId == 5) {
			speakers[4][0] = "龙之子";
			dialogue[4][0] = "曹操才是真正的强敌啊。（灭刘璋就像吃豆腐一样）";

			speakers[4][1] = "曹  操";
			dialogue[4][1] = "刘备的动作如此迅速，刘璋竟然如此轻易就被灭了。";

			speakers[4][2] = "麒  麟";
			dialogue[4][2] = "可恶的人类，又来打搅我休息。";

			speakers[4][3] = "龙之子";
			dialogue[4][3] = "终于击退曹操了。";

		}

		if (game.stageId == 6) {
			speakers[5][0] = "龙之子";
			dialogue[5][0] = "夺下瓦口关汉中将无险可守,汉中就是我们的了。";

			speakers[5][1] = "曹  操";
			dialogue[5][1] = "没想到刘备军如此强大......";

			speakers[5][2] = "龙之子";
			dialogue[5][2] = "汉中是我们的了";

		}
        if (game.stageId == 7) {
			speakers[6][0] = "龙之子";
			dialogue[6][0] = "你爷爷的，又被包围了。（上次有赵云在比较安全，这次......）";

			speakers[6][1] = "关  羽";
			dialogue[6][1] = "难道我要命丧于此了吗？";

			speakers[6][2] = "吕  蒙";
			dialogue[6][2] = "你们插翅难飞了，快快下马受降吧。";

			speakers[6][3] = "龙之子";
			dialogue[6][3] = "你放屁。Who am I?你们这点人还不够我塞牙缝。云长，你先走，我断后。";

			speakers[6][4] = "关  羽";
			dialogue[6][4] = "你保重啊。";

			speakers[6][5] = "龙之子";
			dialogue[6][5] = "我的妈呀。真是九死一生啊。";
		}

		if (game.stageId == 8) {
			speakers[7][0] = "龙之子";
			dialogue[7][0] = "小样的，都说你们不够爷爷我塞牙缝的，还不快开城门受降。";

			speakers[7][1] = "吕  蒙";
			dialogue[7][1] = "你小子，上次让你给跑了，今天必将取你首级。";

			speakers[7][2] = "龙之子";
			dialogue[7][2] = "好怕怕哦，我的小心肝都被你吓出来了。";

			speakers[7][3] = "龙之子";
			dialogue[7][3] = "哎，光顾着和你侃了，正事差点忘记了。全军出击。";

			speakers[7][4] = "龙之子";
			dialogue[7][4] = "哎，真是弱啊，我都还没热身呢......";
		}

		if (game.stageId == 9) {
			speakers[8][0] = "龙之子";
			dialogue[8][0] = "全军出击，拿下这里长安就在眼前了";
			speakers[8][1] = "龙之子";
			dialogue[8][1] = "痛苦啊，真想念孙权的军队。。";
		}

		// Stage 10 writes row 9, columns 0 to 10: 11 lines, the second longest after stage 1.
		if (game.stageId == 10) {
			speakers[9][0] = "龙之子";
			dialogue[9][0] = "好强大的防守啊，今天又有一场恶战。";
			speakers[9][1] = "曹  操";
			dialogue[9][1] = "今天你们必将葬身于此。";
			speakers[9][2] = "龙之子";
			dialogue[9][2] = "好奇怪的气息......，大家小心";
			speakers[9][3] = "曹  操";
			dialogue[9][3] = "没想到刘备军队如此强大，可惜今天这里将成为你们的地狱。";
			speakers[9][4] = "曹  操";
			dialogue[9][4] = "复活吧，我的勇士，我将赋予你永恒的生命......";
			speakers[9][5] = "地狱吕布";
			dialogue[9][5] = "吼...吼...";
			speakers[9][6] = "曹  操";
			dialogue[9][6] = "这里就交给你了，将这里的一切都毁灭吧。";
			speakers[9][7] = "龙之子";
			dialogue[9][7] = "这气息太恐怖了，整个时空好象都要扭曲了......";
			speakers[9][8] = "地狱吕布";
			dialogue[9][8] = "让你们见见什么叫作地狱吧......'暗黑之门'！";
			speakers[9][9] = "龙之子";
			dialogue[9][9] = "这个吕布太变态了，我们还是想办法离开这里。";
			speakers[9][10] = "龙之子";
			dialogue[9][10] = "好恐怖的实力，我们差点真的进了地狱";
		}

		if (game.stageId == 11) {
			speakers[10][0] = "曹  操";
			dialogue[10][0] = "你们今天插翅难飞了......";
			speakers[10][1] = "龙之子";
			dialogue[10][1] = "大家互相照应，我们一定能冲出包围的。";
			speakers[10][2] = "龙之子";
			dialogue[10][2] = "我的天，终于又逃过一劫了。";
		}

		// Stage 12 writes row 11, columns 0 to 9. Columns 7 to 9 hold lines from three speakers
		// other than 朱  雀, the foe named in this stage's victory condition.
		if (game.stageId == 12) {
			speakers[11][0] = "龙之子";
			dialogue[11][0] = "这次一定要捞点东西回去，哈哈！";
			speakers[11][1] = "诸葛亮";
			dialogue[11][1] = "朱雀的魔法攻击非常强大，大家要小心。";
			speakers[11][2] = "朱  雀";
			dialogue[11][2] = "大胆的人类，竟然擅闯我栖息的领地，我要好好教训你们。";
			speakers[11][3] = "龙之子";
			dialogue[11][3] = "你把那些什么神器之类的东西给我们，我们就不打搅你了......";
			speakers[11][4] = "朱  雀";
			dialogue[11][4] = "那些是上神们使用的兵器，怎么能给你们这些渺小的人类。";
			speakers[11][5] = "龙之子";
			dialogue[11][5] = "我们就自己动手啦。";
			speakers[11][6] = "龙之子";
			dialogue[11][6] = "好强大的武器。";
			speakers[11][7] = "玄  武";
			dialogue[11][7] = "是谁来打搅我休息？？？";
			speakers[11][8] = "白  虎";
			dialogue[11][8] = "渺小的人类，通常打搅我休息是要伏出代价的！";
			speakers[11][9] = "青  龙";
			dialogue[11][9] = "渺小的人类，竟然能来到这里！";
		}

		if (game.stageId == 13) {
			speakers[12][0] = "龙之子";
			dialogue[12][0] = "怎么有种奇怪的感觉，东南方好象有东西在呼唤我。";
			speakers[12][1] = "龙之子";
			dialogue[12][1] = "有机会要去那边搜索下。";
			speakers[12][2] = "龙之子";
			dialogue[12][2] = "这里易守难攻，大家小心！";
			speakers[12][3] = "龙之子";
			dialogue[12][3] = "哈哈，我真是太有才了，这样也能让我找到，太爽了！";
			speakers[12][4] = "龙之子";
			dialogue[12][4] = "终于突破敌军的防守，向宛城进发！";
		}

		if (game.stageId == 14) {
			speakers[13][0] = "龙之子";
			dialogue[13][0] = "兄弟们，一鼓作气拿下宛城.";
			speakers[13][1] = "张  辽";
			dialogue[13][1] = "坚持住，东吴的援军就要到了。";
			speakers[13][2] = "张  辽";
			dialogue[13][2] = "东吴的援军怎么还没到？";
			speakers[13][3] = "吕  蒙";
			dialogue[13][3] = "文远兄，我没来迟吧。";
			speakers[13][4] = "张  辽";
			dialogue[13][4] = "你们来的正是时候，一鼓作气，击溃刘备军。";
			speakers[13][5] = "龙之子";
			dialogue[13][5] = "他们的援军到了，将他们一起歼灭.";
			speakers[13][6] = "龙之子";
			dialogue[13][6] = "我们胜利了！.";

		}

		if (game.stageId == 15) {
			speakers[14][0] = "龙之子";
			dialogue[14][0] = "好大的一只乌龟啊，哈哈！";
			speakers[14][1] = "诸葛亮";
			dialogue[14][1] = "这就是玄武，它拥有很强的防御能力。";
			speakers[14][2] = "玄  武";
			dialogue[14][2] = "是谁来打搅我休息？？？";
			speakers[14][3] = "龙之子";
			dialogue[14][3] = "乌龟前辈，我们只是想向你要件神器。";
			speakers[14][4] = "玄  武";
			dialogue[14][4] = "那是上神交给我守护的，怎么能轻易给你。";
			speakers[14][5] = "龙之子";
			dialogue[14][5] = "晕，又是个小气鬼，那我们只好自己动手啦。";
			speakers[14][6] = "龙之子";
			dialogue[14][6] = "又一件神器到手啦！";
			speakers[14][7] = "白  虎";
			dialogue[14][7] = "渺小的人类，通常打搅我休息是要伏出代价的！";
			speakers[14][8] = "青  龙";
			dialogue[14][8] = "渺小的人类，竟然能来到这里！";
		}

		if (game.stageId == 16) {
			speakers[15][0] = "龙之子";
			dialogue[15][0] = "阵容好强大啊，今天要有一场恶战了。";
			speakers[15][1] = "龙之子";
			dialogue[15][1] = "好强烈的感觉，山谷中似乎有神秘的东西。";
			speakers[15][2] = "龙之子";
			dialogue[15][2] = "全军出击。";
			speakers[15][3] = "龙之子";
			dialogue[15][3] = "果然是一件神器，爽就一个字。";
			speakers[15][4] = "龙之子";
			dialogue[15][4] = "我们胜利了，全军回营休整。";

		}

		if (game.stageId == 17) {
			speakers[16][0] = "龙之子";
			dialogue[16][0] = "这就是传说中的白虎啊，果然够帅！";
			speakers[16][1] = "诸葛亮";
			dialogue[16][1] = "白虎的物理攻击能力非常强悍，我们要小心！";
			speakers[16][2] = "白  虎";
			dialogue[16][2] = "渺小的人类，通常打搅我休息是要伏出代价的！";
			speakers[16][3] = "龙之子";
			dialogue[16][3] = "不和你废话了，反正你不会主动交出神器的，我们还是自己动手拿吧！";
			speakers[16][4] = "龙之子";
			dialogue[16][4] = "哇，这枪太极品啦，哈哈！";
			speakers[16][5] = "青  龙";
			dialogue[16][5] = "渺小的人类，竟然能来到这里！";
		}

		if (game.stageId == 18) {
			speakers[17][0] = "龙之子";
			dialogue[17][0] = "这里是曹操最后的阵地了，拿下这里许昌就是囊中之物了";
			speakers[17][1] = "张  辽";
			dialogue[17][1] = "兄弟们，我们不能再退了，死守这里！";
			speakers[17][2] = "龙之子";
			dialogue[17][2] = "全军出击，拿下这里。";
			speakers[17][3] = "龙之子";
			dialogue[17][3] = "又有感觉了，西北方有件神秘的物品，一定要派人去搜索下！";
			speakers[17][4] = "龙之子";
			dialogue[17][4] = "哈哈，极品装备到手啦！";
			speakers[17][5] = "龙之子";
			dialogue[17][5] = "全军休整，改日进攻许昌！";

		}

		if (game.stageId == 19) {
			speakers[18][0] = "龙之子";
			dialogue[18][0] = "这就是青龙吗？感觉实力好恐怖！";
			speakers[18][1] = "诸葛亮";
			dialogue[18][1] = "青龙的法术攻击能力非常强悍，我们要小心！";
			speakers[18][2] = "青  龙";
			dialogue[18][2] = "渺小的人类，竟然能来到这里！";
			speakers[18][3] = "龙之子";
			dialogue[18][3] = "不和你废话了，反正你不会主动交出神器的，我们还是自己动手拿吧！";
			speakers[18][4] = "龙之子";
			dialogue[18][4] = "哇，好绚的一把杖啊，哈哈！";
		}

		if (game.stageId == 20) {
			speakers[19][0] = "龙之子";
			dialogue[19][0] = "吕布，今天我再送你回地狱！";
			speakers[19][1] = "地狱吕布";
			dialogue[19][1] = "去地狱的人应该是你们！";
			speakers[19][2] = "龙之子";
			dialogue[19][2] = "全军出击！（我有感觉，今天能得到一件套装！）";
			speakers[19][3] = "龙之子";
			dialogue[19][3] = "哈哈，这装备牛就一个字！";
			speakers[19][4] = "地狱吕布";
			dialogue[19][4] = "不，这不可能，我是永生的！";
			speakers[19][5] = "龙之子";
			dialogue[19][5] = "你去地狱永生吧！";
		}

		if (game.stageId == 21) {
			speakers[20][0] = "龙之子";
			dialogue[20][0] = "曹贼，今天就是你的死期！";

			speakers[20][1] = "曹  操";
			dialogue[20][1] = "地狱吕布竟然也无法阻止你们，难道真是天亡我？";

			speakers[20][2] = "司马懿";
			dialogue[20][2] = "丞相，许昌城内易守难攻，我们一定能守住！";

			speakers[20][3] = "曹  操";
			dialogue[20][3] = "全军听令，死守许昌！";

			speakers[20][4] = "龙之子";
			dialogue[20][4] = "全军出击！";

			speakers[20][5] = "曹  操";
			dialogue[20][5] = "真是天亡我也！";

			speakers[20][6] = "龙之子";
			dialogue[20][6] = "胜利啦，统一中国的梦想终于实现了！";
		}

		if (game.stageId == 22) {
			speakers[21][0] = "龙之子";
			dialogue[21][0] = "左慈先生,你交的任务我已经完成了,我应该能回去了吧.";
			speakers[21][1] = "左  慈";
			dialogue[21][1] = "打败我,你的愿望就能实现!";
			speakers[21][2] = "龙之子";
			dialogue[21][2] = "我现在就向你展现我全部的实力.";
			speakers[21][3] = "左  慈";
			dialogue[21][3] = "我败了,你可以回到你自己的世界了!";

		}

		// The taunt stages write only their own array at indices 0 to 5 and leave dialogue and
		// speakers entirely null.
		if (game.stageId == 100) {
			monsterLines[0] = "卑微的人类，竟敢闯入我的巢穴......";
			monsterLines[1] = "好强的气息，大家小心......";
			monsterLines[2] = "可恶的爬虫们，你们已经激怒了我。";
			monsterLines[3] = "地狱的火焰给我力量吧......";
			monsterLines[4] = "我竟然会败给这些可怜的爬虫，我一定要报仇......";
			monsterLines[5] = "哈哈，那太好了，快点来报仇啊，我们又可以拿到这么多的宝物啦。";
		}

		if (game.stageId == 101) {
			demonLines[0] = "卑微的人类，竟敢闯入我的巢穴......";
			demonLines[1] = "好强的气息，大家小心......";
			demonLines[2] = "可恶的爬虫们，你们已经激怒了我。";
			demonLines[3] = "来自地狱的使者，教训教训这些可怜的人类吧......";
			demonLines[4] = "我竟然会败给这些可怜的爬虫，我一定要报仇......";
			demonLines[5] = "哈哈，那太好了，快点来报仇啊，我们又可以拿到这么多的宝物啦。";
		}

		if (game.stageId == 102) {
			hellLines[0] = "卑微的人类，竟敢闯入我的巢穴......";
			hellLines[1] = "好强的气息，大家小心......";
			hellLines[2] = "可恶的爬虫们，你们已经激怒了我。";
			hellLines[3] = "地狱的火焰给我力量吧......";
			hellLines[4] = "我竟然会败给这些可怜的爬虫，我一定要报仇......";
			hellLines[5] = "哈哈，那太好了，快点来报仇啊，我们又可以拿到这么多的宝物啦。";
		}

		// A second pass over the same stage ids fills victoryConditions, again at index stageId
		// minus one. The passes write separate tables, so their order does not change the result.
		// For example, stageId 9 matches only the check that writes victoryConditions[8].
		if (game.stageId == 1) {
			victoryConditions[0] = "胜利条件：到达左慈的身边。\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 2) {
			victoryConditions[1] = "胜利条件：刘备到达地图右下角或消灭所有敌人。\n失败条件：龙之子死亡或刘备死亡或超过指定的回合。";
		}

		if (game.stageId == 3) {
			victoryConditions[2] = "胜利条件：赵云到达地图右下角或消灭所有敌人。\n失败条件：龙之子死亡或赵云死亡或超过指定的回合。";
		}

		if (game.stageId == 4) {
			victoryConditions[3] = "胜利条件：消灭曹操军\n失败条件：龙之子死亡或诸葛亮死亡或超过指定的回合。";
		}

		if (game.stageId == 5) {
			victoryConditions[4] = "胜利条件：曹操撤退。\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 6) {
			victoryConditions[5] = "胜利条件：曹操撤退。\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 7) {
			victoryConditions[6] = "胜利条件：消灭所有敌人或关羽到达地图左下角。\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 8) {
			victoryConditions[7] = "胜利条件：消灭所有敌人\n失败条件：龙之子死亡或超过指定的回合。";
		}
		if (game.stageId == 9) {
			victoryConditions[8] = "胜利条件：张辽撤退\n失败条件：龙之子死亡或超过指定的回合。";
		}

		// Stage 10 is the only stage that also sets specialObjective. Its victory text names
		// reaching the bottom-right corner, while victoryConditions[9] names defeating all
		// enemies.
		if (game.stageId == 10) {
			victoryConditions[9] = "胜利条件：消灭所有敌人\n失败条件：龙之子死亡或超过指定的回合。";
			specialObjective = "胜利条件：龙之子到达地图右下角\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 11) {
			victoryConditions[10] = "胜利条件：龙之子到达地图右下角或消灭所有敌人\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 12) {
			victoryConditions[11] = "胜利条件：打败朱雀\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 13) {
			victoryConditions[12] = "胜利条件：打败张辽\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 14) {
			victoryConditions[13] = "胜利条件：消灭所有敌人\n失败条件：龙之子死亡或超过指定的回合。";
		}
		if (game.stageId == 15) {
			victoryConditions[14] = "胜利条件：打败玄武\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 16) {
			victoryConditions[15] = "胜利条件：打败张辽\n失败条件：龙之子死亡或超过指定的回合。";
		}
		if (game.stageId == 17) {
			victoryConditions[16] = "胜利条件：打败白虎\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 18) {
			victoryConditions[17] = "胜利条件：打败张辽\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 19) {
			victoryConditions[18] = "胜利条件：打败青龙\n失败条件：龙之子死亡或超过指定的回合。";
		}
		if (game.stageId == 20) {
			victoryConditions[19] = "胜利条件：打败地狱吕布\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 21) {
			victoryConditions[20] = "胜利条件：打败曹操\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 22) {
			victoryConditions[21] = "胜利条件：打败左慈\n失败条件：龙之子死亡或超过指定的回合。";
		}

		// The index is stageId minus 100: stage 100 writes 0, 101 writes 1 and 102 writes 2. All
		// three strings are identical.
		if (game.stageId == 100) {
			exploreObjectives[0] = "胜利条件：消灭所有敌人。\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 101) {
			exploreObjectives[1] = "胜利条件：消灭所有敌人。\n失败条件：龙之子死亡或超过指定的回合。";
		}

		if (game.stageId == 102) {
			exploreObjectives[2] = "胜利条件：消灭所有敌人。\n失败条件：龙之子死亡或超过指定的回合。";
		}

		// Third pass, filling storyTexts at index stageId minus one.
		if (game.stageId == 1) {
			storyTexts[0] = "一个少年由于时空的变异，从现代回到了战火纷飞的三国时期，他的到来对整个三国历史产生了一系列的影响......";
		}

		if (game.stageId == 2) {
			storyTexts[1] = "龙之子到了刘备军中，此时刘备身处汝南，曹操大军压境，初到军中的龙之子能扭转刘备的失败吗？";
		}

		if (game.stageId == 3) {
			storyTexts[2] = "历史的轨迹似乎丝毫没有改变，刘备仍然携百姓败走当阳。稍有不同的是长坂英雄多了个龙之子......";
		}

		if (game.stageId == 4) {
			storyTexts[3] = "赤壁之战后，刘备军暂时安定了下来，诸葛亮将龙之子带到了虚幻之境希望能找到他所要的神器。";
		}

		if (game.stageId == 5) {
			storyTexts[4] = "不久，刘备占领了西川，张鲁投降曹操。为保证西川安全，刘备军向汉中进发！";
		}

		if (game.stageId == 6) {
			storyTexts[5] = "曹操兵退瓦口关，瓦口关易守难攻，但这似乎已无法阻挡刘备大军淋漓的攻势。";
		}

		if (game.stageId == 7) {
			storyTexts[6] = "刘备占领汉中后不久，孙权便偷袭荆洲。关羽虽有龙之子协助，也难免一败......";
		}

		if (game.stageId == 8) {
			storyTexts[7] = "刘备大军与关羽残部汇合和后便向荆洲进发，欲重夺荆洲......";
		}

		if (game.stageId == 9) {
			storyTexts[8] = "荆洲大战后三国各自休养生息,经过半年的准备,刘备欲从祁山出发攻打长安,开始统一全中国的步伐......";
		}

		if (game.stageId == 10) {
			storyTexts[9] = "刘备大军兵临长安城下，破城只是时间的问题，但是这一切的一切似乎来的过于顺利......";
		}

		if (game.stageId == 11) {
			storyTexts[10] = "摆脱地狱吕布后，刘备军已损失惨重。曹操乘势包围了刘备军，这可真是刚离虎穴，又入狼窝......";
		}

		if (game.stageId == 12) {
			storyTexts[11] = "为了提升自己的实力，诸葛亮提议去虚幻之境寻找上古神器......";
		}

		if (game.stageId == 13) {
			storyTexts[12] = "长安被毁,刘备军只好从荆洲方向出兵攻打宛城,在一险要地段与曹军相遇......";
		}

		if (game.stageId == 14) {
			storyTexts[13] = "曹军大败,刘备军追至宛城,拿下宛城指日可待......";
		}

		if (game.stageId == 15) {
			storyTexts[14] = "刘备军再次来到虚幻之境,寻找第二件上古神器......";
		}

		if (game.stageId == 16) {
			storyTexts[15] = "刘备大军继续北伐,在一山口遭遇曹操孙权联军,一场恶战即将来临......";
		}

		if (game.stageId == 17) {
			storyTexts[16] = "击败曹操孙权联军后,刘备军再次来到虚幻之境,寻找第三件上古神器......";
		}

		if (game.stageId == 18) {
			storyTexts[17] = "曹操孙权联军退至许昌城下,依靠险要地形欲阻止刘备大军前进......";
		}

		if (game.stageId == 19) {
			storyTexts[18] = "与曹操孙权联军的决战即将开始,刘备军再一次来到虚幻之境寻找最后一件上古神器......";
		}

		if (game.stageId == 20) {
			storyTexts[19] = "地狱吕布再次现身......刘备军这次能否击败他呢?";
		}
		if (game.stageId == 21) {
			storyTexts[20] = "将地狱吕布送入真正的地狱之后,刘备军与曹操孙权联军的决战在许昌城内展开了.";
		}
		if (game.stageId == 22) {
			storyTexts[21] = "统一中国后,龙之子为了回到未来再次接受了左慈的考验.";
		}
		// One notice serves all three taunt stages, so this block tests the three ids together and
		// writes only index 0.
		if (game.stageId == 100 || game.stageId == 101
				|| game.stageId == 102) {
			adventureNotice[0] = "你已进入探险模式,击败魔兽后你将获得许多宝物......";
		}
	}
}
