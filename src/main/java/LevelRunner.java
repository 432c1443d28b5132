/*
 * Runs one level's playfield. It builds a column of platform sprites 32 pixels apart, with money,
 * monsters, wings or goods on some of them. Each frame it moves and animates platforms, applies
 * platform and item effects to the player, flies player bullets in four attack modes, and on level
 * index 3 drives a boss that differs per map. tileCount must be set, and loadBoardImages,
 * loadMonsterImages and setRandomTypes called, before loadLevel; update, updateBullets and the
 * draw methods then share the per-platform arrays. updateBullets also starts tutorials, which
 * freeze the world through transitioning.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

/*
 * 负责玩家与游戏世界的交互（瓦片碰撞、道具拾取、子弹系统、Boss逻辑）
 */

public final class LevelRunner {   

	// ==================== 引用与常量 ====================

	private GameScreen game;		// 主游戏类

	/**
	 * Source of mapIndex, levelIndex, lives, hearts and the tutorialSeen flags that drive layout,
	 * boss choice and tutorial triggers.
	 */
	private GameManager flow;		// 关卡流程控制类
	private Random random = new Random();     // 随机数发生器
	public boolean enabled = true;

	// ==================== 状态标志 ====================

	public boolean lifeLost;             // 是否失去一条命
	public boolean levelComplete;                // 是否过关
	public boolean gameOver;             // 是否游戏结束
	public boolean exiting;              // 是否退出中
	public int stepCount;                // 步骤/计数
	public boolean pauseMenu;              // 是否暂停
	/**
	 * Set to 5 on a wing pickup, 3 when a boss is defeated and 2 when a tutorial starts; being
	 * static, it is shared across instances.
	 */
	public static int phase = 0;
	public boolean scoreChanged;         // 分数是否变化
	public int bonusTimer;            // 奖励分显示计时
	
	
	// ==================== 地图/楼层系统 ====================

	public int barLength;             // 进度条长度（0~25格）
	/**
	 * Written by drawTiles from how many platforms have scrolled past the view edge.
	 */
	public int progressCount;               // 最高行
	public int tileCount;                    // 瓦片总数（平台数量）
	/**
	 * While true, update skips platform movement and the effects of standing on a platform, but
	 * items still animate and collide; startTutorial sets it.
	 */
	public boolean transitioning;        // 游戏世界是否停住（暂停、对话、失命、过关）
	/**
	 * One counter shared by types 5 and 8: after more than 30 frames on such a platform it sets
	 * player.airborne true again, so damage can repeat about every 31 frames.
	 */
	private int blinkTimer;              // 受伤间隔计时器

	
	// ==================== 资源与类型数组 ====================

	private int[] boardTypes;            // 平台类型数组
	/**
	 * Board-independent monster ids; each must have a loaded entry in monsterTables before
	 * loadLevel creates monster sprites.
	 */
	private int[] monsterTypes;          // 怪物类型数组
	/**
	 * Idle money actions; each collected animation is the idle action plus one (1, 3, 5) and the
	 * three are worth 50, 150 and 100 points.
	 */
	private int[] moneyValues = { 0, 2, 4 };  // 金钱动作：0/2/4

	private Image moneyImage;            // 金钱图片
	private Image goodsWingImage;        // 商品翅膀图片
	private Image ballImage;             // 球图片
	
	private Image[] boardImages = new Image[12];     // 12种平台图片
	private Image[] monsterImages = new Image[7];    // 7种怪物图片
	
	private DataTable moneyTable;                // 金钱精灵表
	private DataTable wingTable;				// 物品翅膀精灵表
	private DataTable ballTable;				// 子弹精灵表 
	/**
	 * Indexed by platform type id 0..12, while boardImages has 12 slots: types 3 and 4 share image
	 * slot 3, and from type 5 on the image slot is the type minus one.
	 */
	private DataTable[] boardTables = new DataTable[13];        // 平台精灵表
	private DataTable[] monsterTables = new DataTable[7];         // 怪物精灵表

    
	// ==================== 平台布局数据 ====================

	private int[] randomBoardTypes;       // 可随机放置的物品类型
	public int lastBonus;                  // 上次获得的奖励分
	public int totalScore;                 // 累计总分
	/**
	 * Horizontal step in pixels per frame; only type 1 platforms use it, and its sign flips at the
	 * screen edges.
	 */
	public int[] tileSpeeds;                   // 每个平台的移动速度
	public int[] tileTypes;                    // 每个平台的类型
	/**
	 * Per platform item: 0 none, 1 money, 2 monster, 3 wing, 4 an item that drops goodsBullet when
	 * broken.
	 */
	private int[] itemTypes;             // 每个平台上的物品类型
	public Sprite[] tileSprites;               // 平台精灵数组
	private Sprite[] itemSprites;        // 物品精灵数组
	/**
	 * Set when a platform's break or pulse animation starts (types 2, 7, 8, 11 under the player);
	 * cleared once that animation reaches its last frame.
	 */
	private boolean[] tileTriggered;     // 平台是否已触发

	
	// ==================== 引导进度 ====================

	public int tutorialId;                   // 当前引导编号
	/**
	 * startTutorial runs only while this is true and sets it false; update's dialog drawing runs
	 * only while it is false.
	 */
	public boolean idle = true;					// 尚未开始引导

	
	// ==================== Boss系统 ====================
	
	public boolean bossAttacking;			// Boss是否正在攻击
	public boolean bossActive;				// Boss是否激活
	private Sprite bossSprite;          // 主Boss精灵
	private int bossSpeed = 10;          // Boss移动速度
	private int bossTimer;               // Boss计时器
	private int[] bossDx = new int[3];   // Boss子弹X速度（最多3个）
	private int[] bossDy = new int[3];   // Boss子弹Y速度
	/**
	 * Toggles on each check of a player bullet against the boss: a colliding check while armed
	 * deals damage and disarms, a colliding check while disarmed only re-arms, and a miss re-arms,
	 * so two colliding checks in a row deal one point.
	 */
	private boolean bossHitArmed;             // 本次碰撞是否计入Boss伤害
	/**
	 * Compared with bossLives in shield and spread modes on map 0 to pick the boss hit action 3 or
	 * 2.
	 */
	public int bossMaxLives;        // Boss满生命（低于它即为受伤状态）
	public int bossLives;           // Boss剩余生命

	/**
	 * Makes the hint sprite placement in loadLevel happen at most once per LevelRunner.
	 */
	private boolean hintPending = true;        // 提示尚未放置
	
	// ==================== 攻击模式系统 ====================

	// 0=常规, 1=追踪, 2=护体, 3=散弹
	public static int attackMode = 0;     

	/**
	 * Field initializers run in order, so the bullet pools below are sized with 5 trail slots;
	 * changing this later does not resize them.
	 */
	public int slotsPerRow = 5;

	
	// ==================== 子弹系统 ====================

	private Image straightBulletImage;			// 直线子弹图片
	private Image homingBulletImage;			// 追踪子弹图片
	private Image shieldBulletImage;				// 护体子弹图片
	private Image spreadBulletImage;				// 散弹子弹图片
	private DataTable straightBulletSprite;                  // 直线子弹精灵表
	private DataTable homingBulletSprite;                // 追踪子弹精灵表
	private DataTable shieldBulletSprite;               // 护体子弹精灵表
	private DataTable spreadBulletSprite;             // 散弹子弹精灵表
	/**
	 * Row index is direction (0 up, 1 down, 2 left, 3 right, per updateBullets); slot 0 is the
	 * head using action 0, slots 1..4 use action 1 and trail the head's earlier positions.
	 */
	Sprite[][] playerBullets = new Sprite[4][slotsPerRow];    // 玩家直线子弹池
	/**
	 * Slot 0 is steered toward a monster; slots 1..3 trail it one step behind each.
	 */
	Sprite[] homingBullets = new Sprite[4];    // 追踪子弹精灵 

	Sprite shieldBullet;    // 护体子弹精灵
	/**
	 * One bullet per direction, eight directions 45 degrees apart.
	 */
	Sprite[] spreadBullets = new Sprite[8];   // 散弹子弹池
	/**
	 * Shared by straight mode (indexes 0..3) and spread mode (0..7); each mode rewrites its own
	 * entries every frame before moving.
	 */
	private int[] bulletDx = new int[8];                // 子弹X速度
	private int[] bulletDy = new int[8];                // 子弹Y速度
	/**
	 * Shield mode stores the index of a monster touching the shield here and hides that monster;
	 * reset to -1 whenever straight, homing or spread bullets are all gone.
	 */
	private int lockedTarget = -1;              // 子弹锁定的目标索引

	
	// ==================== Boss子弹系统 ====================

	private Image bossBulletImage;			// Boss子弹图片
	private DataTable bossBulletSprite;           // Boss子弹精灵
	/**
	 * Map 0 and map 3 use slot 0 only, map 2 uses all three; on map 1 these stay null and
	 * bossBulletGrid is used instead.
	 */
	private Sprite[] bossBullets = new Sprite[3];      // Boss子弹池
	private DataTable bossShotSprite;                // Boss散射子弹精灵
	/**
	 * Map 1 boss: three rows moving down-left, down and down-right, each a head plus four trailing
	 * slots.
	 */
	private Sprite[][] bossBulletGrid = new Sprite[3][slotsPerRow];       // Boss多方向子弹池

	
	// ==================== 渲染状态 ====================

	public boolean fireReady = true;       // 子弹是否已全部消失
	public boolean cleared;

	private Image goodsBulletImage;              // 商品子弹图片
	public Sprite goodsBullet;                  // 商品子弹精灵
	public Sprite keySprite;                    // 钥匙精灵
	
	// ==================== 构造 ====================

	public LevelRunner(GameScreen gameScreen, GameManager flowController) {
		// Only stores the two collaborators; no sprites exist until loadLevel runs.
		game = gameScreen;
		flow = flowController;
	}

	// ==================== 系统初始化 ====================

	public final void loadLevel() {
		// Every per-platform array is sized from tileCount, which must already hold the level's
		// platform count.
		this.tileSpeeds = new int[tileCount];             // 初始化平台速度数组
		this.tileTypes = new int[tileCount];                  // 初始化平台类型数组
		this.itemTypes = new int[tileCount];            // 初始化物品类型数组

		this.tileSprites = new Sprite[tileCount];                     // 初始化平台精灵数组
		this.itemSprites = new Sprite[tileCount];               // 初始化物品精灵数组
		this.tileTriggered = new boolean[tileCount];        // 初始化触发标记数组

		// 默认速度为4
		for (int i = 0; i < this.tileSpeeds.length; ++i) {
			// Every platform starts at 4 pixels per frame to the right; only type 1 platforms
			// move.
			tileSpeeds[i] = 4;
		}

		// 加载子弹图片和精灵
		this.straightBulletImage = GameUtil.loadImage("images/bullet_chang_gui");
		this.homingBulletImage = GameUtil.loadImage("images/bullet_zhui_zong");
		this.shieldBulletImage = GameUtil.loadImage("images/bullet_hu_ti");		
		this.spreadBulletImage = GameUtil.loadImage("images/bullet_san_dan");


		this.straightBulletSprite = new DataTable("/sprite/bullet_chang_gui.sprite", straightBulletImage);

		// Four directions times slotsPerRow slots; the head and trail use different actions so
		// they draw differently.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < slotsPerRow; j++) {
				this.playerBullets[i][j] = new Sprite(straightBulletSprite);
				if (j == 0) {
					this.playerBullets[i][0].setAction(0);
					this.playerBullets[i][0].setFrameIndex(0);
				} else {
					this.playerBullets[i][j].setAction(1);
					this.playerBullets[i][j].setFrameIndex(0);
				}
			}
		}

		homingBulletSprite = new DataTable("/sprite/bullet_zhui_zong.sprite", homingBulletImage);
		for (int i = 0; i < homingBullets.length; i++) {
			homingBullets[i] = new Sprite(homingBulletSprite);
			if (i == 0) {
				this.homingBullets[0].setAction(0);
				this.homingBullets[0].setFrameIndex(0);
			} else {
				this.homingBullets[i].setAction(1);
				this.homingBullets[i].setFrameIndex(0);
			}
		}

		shieldBulletSprite = new DataTable("/sprite/bullet_hu_ti.sprite", shieldBulletImage);
		this.shieldBullet = new Sprite(shieldBulletSprite);

		spreadBulletSprite = new DataTable("/sprite/bullet_san_dan.sprite", spreadBulletImage);
		for (int i = 0; i < spreadBullets.length; i++) {
		
			this.spreadBullets[i] = new Sprite(spreadBulletSprite);
			this.spreadBullets[i].setAction(0);
			this.spreadBullets[i].setFrameIndex(0);
		}		

		// 按关卡方向生成平台
		switch (GameScreen.levelType) {

		// Layout 2 puts the special end platform at index 0; layout 8 puts it at the last index.
		// Any other levelType leaves tileSprites empty.
		case 2:
			for (int i = 0; i < tileCount; i++) {
				// The first eight platforms are plain; tile 0 is then overwritten with the last
				// configured board type.
				if (i < 8) {
					this.tileTypes[i] = 0;
					// Runs on each of the first eight passes, but only tile 0's sprite is built
					// from it, at i == 0 right after this assignment.
					this.tileTypes[0] = boardTypes[boardTypes.length - 1];
					this.placeTile(i);
				} else if (i > tileCount - 8 && i < tileCount - 1) {
					// Tiles tileCount-7 to tileCount-2 are plain, e.g. 53 to 58 when tileCount is
					// 60, and the last tile is plain as well.
					this.tileTypes[i] = 0;

					this.placeTile(i);
				} else if (i == tileCount - 1) {
					this.tileTypes[i] = 0;

					this.placeTile(i);
				} else if (i == tileCount - 20) {
					// A fixed platform tileCount-20 places goods; earlier branches win if that
					// index falls in the first or last eight.
					this.tileTypes[i] = 0;
					this.placeTile(i);
					this.itemTypes[i] = 4;
				} else {
					// nextInt() without a bound ranges over every int, so this is true for about
					// half the draws; the bounded pick excludes the last board type and needs
					// boardTypes to hold at least two entries.
					if (random.nextInt() > 5)
						this.tileTypes[i] = boardTypes[random.nextInt(boardTypes.length - 1)];
					else
						// 除了特殊平台以外的其它对应平台有机会是正常平台
						this.tileTypes[i] = 0;
					this.placeTile(i);

					// Only plain platforms can receive a random item, so special platforms never
					// carry one.
					this.assignRandomItem(i);
				}
			}
			break;

		// Layout 8: plain first and last stretches, the special end platform at the last index,
		// and possible goods fixed at tile 20.
		case 8:
			for (int i = 0; i < tileCount; i++) {
				if (i < 8) {
					this.tileTypes[i] = 0;
					this.placeTile(i);
				} else if (i > tileCount - 8 && i < tileCount - 1) {
					this.tileTypes[i] = 0;

					this.placeTile(i);
				} else if (i == tileCount - 1) {
					// The plain type set just before is replaced by the last configured board
					// type.
					this.tileTypes[i] = 0;
					this.tileTypes[i] = boardTypes[boardTypes.length - 1];
					this.placeTile(i);
				} else if (i == 20) {
					// Tile 20 is forced plain; whether it carries goods depends on the map and
					// level table below.
					this.tileTypes[i] = 0;
					this.placeTile(i);

					// Goods at tile 20: map 0 on levels 2 and 3, map 1 on levels 1 and 3, maps 2
					// and 3 on levels 1 to 3; level 0 never gets it.
					if (flow.mapIndex == 0) {
						if (flow.levelIndex == 2 || flow.levelIndex == 3) {
							this.itemTypes[i] = 4;
						}
					} else if (flow.mapIndex == 1) {
						if (flow.levelIndex == 1 || flow.levelIndex == 3) {
							this.itemTypes[i] = 4;
						}
					} else if (flow.mapIndex == 2) {
						if (flow.levelIndex == 1 || flow.levelIndex == 2 || flow.levelIndex == 3) {
							this.itemTypes[i] = 4;
						}
					} else if (flow.mapIndex == 3) {
						if (flow.levelIndex == 1 || flow.levelIndex == 2 || flow.levelIndex == 3) {
							this.itemTypes[i] = 4;
						}
					}


				} else {
					// 除了特殊平台以外的其它对应平台有机会是正常平台
					if (random.nextInt() > 5)
						this.tileTypes[i] = boardTypes[random.nextInt(boardTypes.length - 1)];
					else
						this.tileTypes[i] = 0;
					this.placeTile(i);

					this.assignRandomItem(i);
				}
			}
			break;

		}


		// 在指定类型的平台上放置提示精灵

		switch (flow.mapIndex) {
		// On level 0 of maps 0, 2 and 3 the hint is put above the first platform of type 8, 11 or
		// 9 respectively, and only once per instance through hintPending.
		case 0:
			if (flow.levelIndex == 0 && hintPending) {
				for (int i = 0; i < tileSprites.length; i++) {
					// Scans from index 0, so the hint marks the lowest-index platform of that
					// type; if none exists hintPending stays true.
					if (this.tileTypes[i] == 8) {
						// Positions are world coordinates; drawTiles subtracts scrollY when
						// drawing.
						this.game.hintSprite
						.setPosition(this.tileSprites[i].getX(),
								this.tileSprites[i].getY()
								- tileSprites[i].getHeight());
						hintPending = false;
						break;
					}
				}
			}
			break;
		case 1:
			break;
		case 2:
			if (flow.levelIndex == 0 && hintPending) {
				for (int i = 0; i < tileSprites.length; i++) {
					if (this.tileTypes[i] == 11) {
						this.game.hintSprite
						.setPosition(this.tileSprites[i].getX(),
								this.tileSprites[i].getY()
								- tileSprites[i].getHeight());
						hintPending = false;
						break;
					}
				}
			}
			break;
		case 3:
			if (flow.levelIndex == 0 && hintPending) {
				for (int i = 0; i < tileSprites.length; i++) {
					if (this.tileTypes[i] == 9) {
						this.game.hintSprite
						.setPosition(this.tileSprites[i].getX(),
								this.tileSprites[i].getY()
								- tileSprites[i].getHeight());
						hintPending = false;
						break;
					}
				}
			}
			break;

		}

		// 加载金钱、商品图片和精灵
		moneyImage = GameUtil.loadImage("images/money");
		// Loaded after the platforms so items can be positioned from finished tile sprites.
		moneyTable = new DataTable("/sprite/money.sprite", moneyImage);
		goodsWingImage = GameUtil.loadImage("images/goods_wing");
		wingTable = new DataTable("/sprite/goods_wing.sprite", goodsWingImage);
		ballImage = GameUtil.loadImage("images/bullet_ball");		
		ballTable = new DataTable("/sprite/bullet_ball.sprite", ballImage);

		// 为每个有物品的平台创建物品精灵
		for (int i = 0; i < tileSprites.length; i++) {
			// Items sit one platform height above the platform's position, so they appear on top
			// of it; item 0 creates no sprite and leaves the slot null.
			switch (itemTypes[i]) {
			case 1:
				itemSprites[i] = new Sprite(moneyTable);
				// random.nextInt(3) selects index 0, 1 or 2, giving idle action 0, 2 or 4.
				itemSprites[i].setAction(moneyValues[random.nextInt(3)]);
				itemSprites[i].setFrameIndex(0);
				itemSprites[i].setPosition(this.tileSprites[i].getX(), this.tileSprites[i].getY()
						- this.tileSprites[i].getHeight());
				break;

			case 2:
				// Picks a monster id uniformly from monsterTypes and builds from that id's table.
				int monsterIndex = monsterTypes[random.nextInt(monsterTypes.length)];
				itemSprites[i] = new Sprite(monsterTables[monsterIndex]);
				itemSprites[i].setPosition(this.tileSprites[i].getX(), this.tileSprites[i].getY()
						- this.tileSprites[i].getHeight());
				break;

			case 3:
				itemSprites[i] = new Sprite(wingTable);
				itemSprites[i].setPosition(this.tileSprites[i].getX(), this.tileSprites[i].getY()
						- this.tileSprites[i].getHeight());
				break;
			case 4:
				itemSprites[i] = new Sprite(ballTable);
				itemSprites[i].setAction(0);
				itemSprites[i].setPosition(this.tileSprites[i].getX(), this.tileSprites[i].getY()
						- this.tileSprites[i].getHeight());
				break;
				
			}
		}

		// Boss精灵创建
		if (game.progress.levelIndex == 3) {
			// The boss exists only when game.progress.levelIndex is 3; update and drawBossBullets
			// read flow.levelIndex, so both must name the same level.
			switch (game.progress.mapIndex) {
			case 0:
				this.game.bossImage = GameUtil.loadImage("images/boss_yu");
				bossSprite = new Sprite(new DataTable("/sprite/boss_yu.sprite", game.bossImage));
				bossSprite.setAction(0);
				bossSprite.setFrameIndex(0);
				// The map 0 boss sits a third of the screen height past the last platform; its
				// bubble starts at offset (-20, -30) from the boss.
				bossSprite.setPosition(GameCanvas.screenWidth / 2,
						this.tileSprites[tileCount - 1].getY() + GameCanvas.screenHeight / 3);

				bossBulletImage = GameUtil.loadImage("images/boss_bullet_bubble");
				bossBulletSprite = new DataTable("/sprite/boss_bullet_bubble.sprite", bossBulletImage);
				bossBullets[0] = new Sprite(bossBulletSprite);
				bossBullets[0].setPosition(bossSprite.getX() - 20, bossSprite.getY() - 30);
				// Bubble velocity (-4, -6); update reverses dx at x 80 and 160, so it zigzags
				// while dy stays -6.
				bossDx[0] = -4;
				bossDy[0] = -6;
				break;

			case 1:

				this.game.bossImage = GameUtil.loadImage("images/boss_hu_die");
				bossSprite = new Sprite(new DataTable("/sprite/boss_hu_die.sprite", game.bossImage));
				bossSprite.setAction(0);
				bossSprite.setFrameIndex(0);
				bossSprite.setPosition(GameCanvas.screenWidth / 2, 60);

				bossBulletImage = GameUtil.loadImage("images/boss_bullet_hu_die");
				bossShotSprite = new DataTable("/sprite/boss_bullet_hu_die.sprite", bossBulletImage);
				// Every grid slot starts at the boss centre; rows differ only in the direction
				// update applies with bossDx and bossDy of 6.
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < slotsPerRow; j++) {
						bossBulletGrid[i][j] = new Sprite(bossShotSprite);
						if (j == 0) {
							bossBulletGrid[i][0].setAction(0);
							bossBulletGrid[i][0].setFrameIndex(0);
						} else {
							bossBulletGrid[i][j].setAction(1);
							bossBulletGrid[i][j].setFrameIndex(0);
						}
						// getY minus half the height puts the spawn at the sprite centre, assuming
						// the sprite is anchored at its bottom centre.
						bossBulletGrid[i][j].setPosition(bossSprite.getX(), bossSprite.getY() - bossSprite.getHeight() / 2);
					}
					bossDx[i] = 6;
					bossDy[i] = 6;
				}
				break;

			case 2:
				this.game.bossImage = GameUtil.loadImage("images/boss_shi_zi");
				bossSprite = new Sprite(new DataTable("/sprite/boss_shi_zi.sprite", game.bossImage));
				bossSprite.setAction(0);
				bossSprite.setFrameIndex(0);
				bossSprite.setPosition(GameCanvas.screenWidth / 2, this.tileSprites[tileCount - 1].getY() + 123);

				bossBulletImage = GameUtil.loadImage("images/boss_bullet_fire");

				bossBulletSprite = new DataTable("/sprite/boss_bullet_fire.sprite", bossBulletImage);

				// The map 2 boss sits 123 pixels past the last platform; update moves its three
				// bullets with negated dy, so they fly upward.
				for (int i = 0; i < 3; i++) {
					bossBullets[i] = new Sprite(bossBulletSprite);
					bossBullets[i].setPosition(bossSprite.getX() - 20, bossSprite.getY() - 50);
					// Six pixels per frame on each axis; update uses only dy for the middle
					// bullet.
					bossDx[i] = 6;
					bossDy[i] = 6;
				}
				break;

			case 3:

				this.game.bossImage = GameUtil.loadImage("images/boss_xue_ren");
				bossSprite = new Sprite(new DataTable("/sprite/boss_xue_ren.sprite", game.bossImage));
				bossSprite.setAction(0);
				bossSprite.setFrameIndex(0);
				bossSprite.setPosition(GameCanvas.screenWidth / 2,
						this.tileSprites[tileCount - 1].getY() + GameCanvas.screenHeight / 3);

				bossBulletImage = GameUtil.loadImage("images/boss_bullet_ice");
				bossBullets[0] = new Sprite(new DataTable("/sprite/boss_bullet_ice.sprite", bossBulletImage));
				// The ice shard falls straight down 18 pixels per frame; update spawns it at the
				// hero's x at the top of the view.
				bossDx[0] = 0;
				bossDy[0] = 18;
				break;
			}
		}

		// The key sprite exists on every level; it is moved to the boss's position when the boss
		// is defeated.
		this.keySprite = new Sprite(new DataTable("/sprite/key.sprite", game.keyImage));

		new Sprite(new DataTable("/sprite/heart.sprite", null));
		this.goodsBulletImage = GameUtil.loadImage("images/bullet_goods");
		// goodsBullet's action picks the new attack mode when collected: 0 shield, 1 spread, 2
		// homing.
		this.goodsBullet = new Sprite(new DataTable("/sprite/bullet_goods.sprite", this.goodsBulletImage));

	}

	// ==================== 随机物品分配 ====================

	private void assignRandomItem(int platformIndex) {
		// nextInt(10) > 6 is true for 7, 8 or 9, a 30 percent chance, and only for plain
		// platforms.
		if (this.tileTypes[platformIndex] == 0 && random.nextInt(10) > 6) {
			int randIdx;
			// 重新抽取，直到不是类型4的物品
			for (randIdx = random.nextInt(randomBoardTypes.length); randomBoardTypes[randIdx] == 4; randIdx = random
					.nextInt(randomBoardTypes.length)) {
			}
			// The loop draws until it finds a type other than 4, so randomBoardTypes must be set
			// and must hold at least one type other than 4 or it never ends.
			this.itemTypes[platformIndex] = randomBoardTypes[randIdx];
		}
	}

	// ==================== 布局设置 ====================

	public final void setRandomTypes(int[] itemTypeData) {
		// Copied element by element, so later changes to the caller's array do not affect layout.
		randomBoardTypes = new int[itemTypeData.length];

		for (int i = 0; i < itemTypeData.length; ++i) {
			randomBoardTypes[i] = itemTypeData[i];
		}

	}

	public final void loadBoardImages(int[] platformData) {
		// Records the level's platform type ids and loads a sprite table for each; ids 10 and
		// unlisted ids load nothing but are still copied into boardTypes.
		boardTypes = new int[platformData.length];

		for (int i = 0; i < platformData.length; ++i) {
			// 根据平台类型ID加载对应图片和精灵表
			switch (platformData[i]) {
			case 0:
				this.boardImages[0] = GameUtil.loadImage("images/board_zheng_chang");
				this.boardTables[0] = new DataTable("/sprite/board_zheng_chang.sprite",
						boardImages[0]);
				break;
			case 1:
				this.boardImages[1] = GameUtil.loadImage("images/board_heng_yi");
				this.boardTables[1] = new DataTable("/sprite/board_heng_yi.sprite", boardImages[1]);
				break;
			case 2:
				this.boardImages[2] = GameUtil.loadImage("images/board_yi_duan");
				this.boardTables[2] = new DataTable("/sprite/board_yi_duan.sprite", boardImages[2]);
				break;
			case 3:
				this.boardImages[3] = GameUtil.loadImage("images/board_gun_dong");
				this.boardTables[3] = new DataTable("/sprite/board_gun_dong.sprite", boardImages[3]);
				break;
			case 4:
				// Types 3 and 4 share image and sprite file but get separate tables; placeTile
				// starts them on actions 0 and 1.
				this.boardImages[3] = GameUtil.loadImage("images/board_gun_dong");
				this.boardTables[4] = new DataTable("/sprite/board_gun_dong.sprite", boardImages[3]);
				break;
			case 5:
				this.boardImages[4] = GameUtil.loadImage("images/board_ci");
				this.boardTables[5] = new DataTable("/sprite/board_ci.sprite", this.boardImages[4]);
				break;
			case 6:
				this.boardImages[5] = GameUtil.loadImage("images/board_jump");
				this.boardTables[6] = new DataTable("/sprite/board_jump.sprite", boardImages[5]);
				break;
			case 7:
				this.boardImages[6] = GameUtil.loadImage("images/board_yun");
				this.boardTables[7] = new DataTable("/sprite/board_yun.sprite", boardImages[6]);
				break;
			case 8:
				this.boardImages[7] = GameUtil.loadImage("images/board_blood");
				this.boardTables[8] = new DataTable("/sprite/board_blood.sprite", boardImages[7]);
				break;
			case 9:
				this.boardImages[8] = GameUtil.loadImage("images/board_shen_suo");
				this.boardTables[9] = new DataTable("/sprite/board_shen_suo.sprite", boardImages[8]);
				break;
			case 10:
			default:
				break;
			case 11:
				boardImages[10] = GameUtil.loadImage("images/board_la_jiao");
				this.boardTables[11] = new DataTable("/sprite/board_la_jiao.sprite", boardImages[10]);
				break;
			case 12:
				boardImages[11] = GameUtil.loadImage("images/board_zhong_dian");
				this.boardTables[12] = new DataTable("/sprite/board_zhong_dian.sprite", boardImages[11]);
				break;
			}
			// Order is kept, so the last entry given here becomes the special end platform in
			// loadLevel.
			boardTypes[i] = platformData[i];
		}

	}

	// ==================== 平台生成 ====================

	private void placeTile(int platformIndex) {		
		
		// Uses the table loaded by loadBoardImages for this type; types without a case, such as
		// 10, leave the slot null.
		switch (tileTypes[platformIndex]) {
		case 0 :
			tileSprites[platformIndex] = new Sprite(boardTables[0]);
			break;
		case 1:
			tileSprites[platformIndex] = new Sprite(boardTables[1]);
			break;
		case 2:
			tileSprites[platformIndex] = new Sprite(boardTables[2]);
			break;
		case 3:
			tileSprites[platformIndex] = new Sprite(boardTables[3]);
			tileSprites[platformIndex].setAction(0);
			tileSprites[platformIndex].setFrameIndex(0);
			break;
		case 4:
			// Same art as type 3, but started on action 1.
			tileSprites[platformIndex] = new Sprite(boardTables[4]);
			tileSprites[platformIndex].setAction(1);
			tileSprites[platformIndex].setFrameIndex(0);
			break;
		case 5:
			tileSprites[platformIndex] = new Sprite(boardTables[5]);
			break;
		case 6:
			tileSprites[platformIndex] = new Sprite(boardTables[6]);
			break;
		case 7:
			tileSprites[platformIndex] = new Sprite(boardTables[7]);
			break;
		case 8:
			tileSprites[platformIndex] = new Sprite(boardTables[8]);
			break;
		case 9:
			tileSprites[platformIndex] = new Sprite(boardTables[9]);
			break;
		case 11:
			tileSprites[platformIndex] = new Sprite(boardTables[11]);
			break;
		case 12:
			tileSprites[platformIndex] = new Sprite(boardTables[12]);
			break;
		}


		// End platforms are centred; others get x in [w/2, screenWidth - w/2), e.g. screenWidth
		// 240 and width 60 give 30..209, so the whole platform stays on screen.
		if (platformIndex == 0 || platformIndex == tileCount - 1) {
			tileSprites[platformIndex].setPosition(GameCanvas.screenWidth / 2,
					tileSprites[platformIndex].getY());
		} else {
			// 随机指定位置，确保平台在屏幕内
			tileSprites[platformIndex].setPosition(tileSprites[platformIndex].getWidth() / 2 + random.nextInt
					(GameCanvas.screenWidth - tileSprites[platformIndex].getWidth()),
					tileSprites[platformIndex].getY());
		}

		// Tile 0 sits at y 175 and every later tile 32 pixels below the one before, so tile i is
		// at 175 + 32i; this needs tiles built in index order and matches the /32 row math in
		// update and drawTiles.
		if (platformIndex == 0) {
			tileSprites[0].setPosition(tileSprites[0].getX(), 175);
		} else {
			// 定位在上一个平台的下方
			tileSprites[platformIndex].setPosition(tileSprites[platformIndex].getX(), tileSprites[platformIndex - 1].getY() + 32);
		}
	}

	// ==================== 核心游戏逻辑 ====================

	public final void update() {


		// 计算当前可见瓦片(Tiles)的索引范围
		int firstTile = (game.scrollY - this.tileSprites[0].getY()) / 32;
		// Row under the top of the view, e.g. scrollY 495 gives (495 - 175) / 32 = 10, plus 12
		// more rows up to 22; negative results and overruns are clamped below.
		int lastTile = firstTile + 10 + 2;

		// Integer division truncates toward zero, so views above tile 0 give 0 or negative rows,
		// both clamped to 0.
		if (firstTile < 0) {
			firstTile = 0;
		}
		if (lastTile >= this.tileSprites.length) {
			lastTile = this.tileSprites.length - 1;
		}

		// 遍历所有可见瓦片
		for (int j = firstTile; j <= lastTile; j++) {

			// Platform motion and on-platform effects pause while the world is frozen; the item
			// block further down still runs.
			if (!transitioning) {
				// 正常游戏逻辑：处理移动平台、动画和触发器
				switch (this.tileTypes[j]) {
				// Type 1 slides sideways and reverses its speed when its centre passes half its
				// width from either screen edge.
				case 1:
					// 水平移动平台，条件反转移动方向
					boolean leftBoundary = this.tileSprites[j].getX() < this.tileSprites[j].getWidth() / 2;
					boolean rightBoundary = this.tileSprites[j].getX() >= GameCanvas.screenWidth - this.tileSprites[j].getWidth() / 2;
					if (leftBoundary) {
						this.tileSpeeds[j] = -this.tileSpeeds[j];
					} else if (rightBoundary) {
						this.tileSpeeds[j] = -this.tileSpeeds[j];
					}
					this.tileSprites[j].translate(this.tileSpeeds[j], 0);
					break;
				case 2:
				default:
					break;
				case 3:
					// 动画更新 - 滚动平台
					this.tileSprites[j].nextFrame();
					break;
				case 4:
					// 动画更新 - 滚动平台
					this.tileSprites[j].nextFrame();
					break;
				case 5:
					// 动画更新 - 尖刺平台
					this.tileSprites[j].nextFrame();
					break;
				}

				// Effects of standing apply only to the platform the player reports as current,
				// and not during wing flight.
				if (game.player.platformIndex == j) {
					if (game.player.flying == false) {
						switch (tileTypes[game.player.platformIndex]) {
						case 2:
						// Types 2 and 7 start their trigger animation on first contact; the shared
						// trigger block later hides them at the last frame.
						case 7:
							if (this.tileSprites[j].isVisible() && !this.tileTriggered[j]) {
								this.tileTriggered[j] = true;
							}
							break;
						// Type 5 deals 1 heart of damage only while player.airborne is true,
						// clears it, and resets the hero to action 0 for the hit.
						case 5:
							if (game.player.airborne) {
								if (game.heroSprite.getAction() != 0) {
									this.game.heroSprite.setAction(0);
									this.game.heroSprite.setFrameIndex(0);
								}
								game.player.heartChanging = true;
								PlayerController.heartChange = 1;
								game.flashing = true;
								game.player.airborne = false;
								
							}
							// After more than 30 frames standing here, airborne is re-armed so the
							// next frame deals damage again.
							this.blinkTimer += 1;
							if (this.blinkTimer > 30) {
								game.player.airborne = true;
								this.blinkTimer = 0;
							}
							// Pins the hero 3 pixels into the platform top while standing on it.
							this.game.heroSprite.setPosition(game.heroSprite
									.getX(), this.tileSprites[j]
											.getY()
											- this.tileSprites[j]
													.getHeight() + 3);
							break;
						// Type 6 plays its press animation under the player: frames 0 and 1 hold
						// the hero 5 pixels into the top; at frame 2 the hero is put into action
						// 6, frame 2, state 6 with jumpIndex 2.
						case 6:

							if (this.tileSprites[j].getFrameIndex() < this.tileSprites[j]
								.getFrameCount() - 1) {
								this.tileSprites[j].nextFrame();
								if (this.tileSprites[j].getFrameIndex() < 2) {
									this.game.heroSprite.setPosition(
											game.heroSprite.getX(),
											this.tileSprites[j].getY()
											- this.tileSprites[j].getHeight() + 5);
								} else if (this.tileSprites[j].getFrameIndex() == 2) {
									this.game.heroSprite.setAction(6);
									this.game.heroSprite.setFrameIndex(2);
									game.player.jumpIndex = 2;
									game.player.ready = false;								
									game.player.state = 6;									
									this.game.heroSprite
									.setPosition(game.heroSprite.getX(), this.tileSprites[j].getY()
													- this.tileSprites[j]
															.getHeight() + 5);								
								}
							}
							break;

						// Type 8 uses heartChange 2 without flashing and starts its trigger
						// animation, which loops back to frame 0 instead of hiding.
						case 8:

							if (game.player.airborne) {
								game.player.heartChanging = true;
								PlayerController.heartChange = 2;
								if (this.tileSprites[j].isVisible()) {
									if (!this.tileTriggered[j])
										this.tileTriggered[j] = true;

								}
								game.player.airborne = false;
							}
							this.blinkTimer += 1;
							if (this.blinkTimer > 30) {
								game.player.airborne = true;
								this.blinkTimer = 0;
							}

							break;
						// Type 9 advances one frame per frame stood on and vanishes at its last
						// frame.
						case 9:
							if (this.tileSprites[j].getFrameIndex() == this.tileSprites[j]
									.getFrameCount() - 1) {
								this.tileSprites[j].setVisible(false);
							} else {
								this.tileSprites[j].nextFrame();
							}

							break;
						// Type 11's first contact only starts its animation; damage comes on later
						// frames, once it has advanced to frame 1 or beyond.
						case 11:
							if (this.tileSprites[j].isVisible()) {
								if (this.tileTriggered[j]) {
									if (this.tileSprites[j].getFrameIndex() >= 1) {
										if (game.player.airborne) {
											game.player.heartChanging = true;
											PlayerController.heartChange = 1;
											game.flashing = true;
											game.player.airborne = false;
										}
									}
								} else
									this.tileTriggered[j] = true;
							}

							break;

						}
					}
				} else {
					// Platforms the player is not on: type 6 finishes a started press, type 9
					// keeps crumbling once started, and type 5 clears the shared blinkTimer.
					switch (this.tileTypes[j]) {
					case 5:					
						// blinkTimer is a single field, so this runs for each visible type 5
						// platform in the window that the player is not standing on.
						this.blinkTimer = 0;
						break;
					case 6:
						// From frame 2 the press animation plays to its end, then the platform
						// rests at frame 0.
						if (this.tileSprites[j].getFrameIndex() >= 2 && this.tileSprites[j].getFrameIndex() < this.tileSprites[j].getFrameCount() - 1) {
							this.tileSprites[j].nextFrame();
						} else {
							this.tileSprites[j].setFrameIndex(0);
						}
						break;
					case 9:						
				
						// Frame 0 means not yet stepped on; once advanced, the platform keeps
						// crumbling without the player.
						if (this.tileSprites[j].getFrameIndex() != 0) {
							this.tileSprites[j].nextFrame();
						}

						if (this.tileSprites[j].getFrameIndex() == this.tileSprites[j]
								.getFrameCount() - 1) {
							this.tileSprites[j].setVisible(false);
						}
						break;
					}
				}
				// 触发器动画处理
				if (this.tileTriggered[j]) {
					// Triggered platforms advance one frame per update; at the last frame type 8
					// resets to frame 0 while other types disappear.
					this.tileSprites[j].nextFrame();
					if (this.tileSprites[j].getFrameIndex() == this.tileSprites[j]
							.getFrameCount() - 1) {
						if (tileTypes[j] == 8) {
							this.tileSprites[j].setFrameIndex(0);
						} else {
							this.tileSprites[j].setVisible(false);
						}
						this.tileTriggered[j] = false;
					}
				}
			}

			// 物品精灵逻辑：物品收集、怪物碰撞、陷阱激活
			if (itemSprites[j] != null) {
				// Runs for every platform in the window that has an item sprite, even while
				// transitioning.
				switch (this.itemTypes[j]) {
				case 1:
					// Idle money (actions 0, 2, 4) animates and is collected on contact; collected
					// money (1, 3, 5) plays its animation once and then hides.
					if (this.itemSprites[j].isVisible()) {             	
						if (this.itemSprites[j].getAction() == 0
								|| this.itemSprites[j].getAction() == 2
								|| itemSprites[j].getAction() == 4) {
							this.itemSprites[j].nextFrame();
							// Each pickup replaces lastBonus and adds it to totalScore;
							// scoreChanged marks the change for display.
							if (GameManager.collides(this.itemSprites[j], this.game.heroSprite)) {								
								switch (itemSprites[j].getAction()) {
								case 0:
									this.itemSprites[j].setAction(1);
									lastBonus = 50;
									this.totalScore += lastBonus;
									break;
								case 2:
									this.itemSprites[j].setAction(3);
									lastBonus = 150;
									this.totalScore += lastBonus;
									break;
								case 4:
									this.itemSprites[j].setAction(5);
									lastBonus = 100;
									this.totalScore += lastBonus;
									break;
								
								}
								scoreChanged = true;

							}
						}


						else if (itemSprites[j].getAction() == 1
								|| itemSprites[j].getAction() == 3
								|| itemSprites[j].getAction() == 5) {
							// Hides on the last frame of the collected animation, so each coin
							// scores once.
							if (itemSprites[j].getFrameIndex() == itemSprites[j]
									.getFrameCount() - 1) {
								this.itemSprites[j].setVisible(false);
							} else {
								itemSprites[j].nextFrame();
							}
						}
					}
					break;
				case 2:
					// Action 1 is the death animation set by player bullets; it plays once and
					// hides the monster, while other actions loop.
					if (this.itemSprites[j].isVisible()) {

						if (this.itemSprites[j].getAction() == 1) {
							if (itemSprites[j].getFrameIndex() >= this.itemSprites[j]
									.getFrameCount() - 1) {

								itemSprites[j].setVisible(false);
							} else {
								this.itemSprites[j].nextFrame();
							}
						} else {
							this.itemSprites[j].nextFrame();
						}



						// Hero actions 8 and 12 and player state 7 are immune; damage also
						// requires airborne, which it clears.
						if (this.game.heroSprite.getAction() != 8
								&& this.game.heroSprite.getAction() != 12) {
							if (game.player.state != 7) {
								if (GameManager.collides(this.game.heroSprite, this.itemSprites[j])) {
									if (game.player.airborne) {
										game.player.heartChanging = true;
										PlayerController.heartChange = 1;
										game.flashing = true;
										game.player.airborne = false;
									}
									

								}
							}
						}


						// Monsters are hidden once their platform leaves the view on the side
						// scrolling away: the top when scrollSpeed is positive, the bottom when
						// negative.
						if (game.scrollSpeed > 0) {
							if (this.tileSprites[j].getY()
									- this.tileSprites[j].getHeight() < game.scrollY) { // 出屏幕消失
								itemSprites[j].setVisible(false);
							}
						} else if (game.scrollSpeed < 0) {
							if (this.tileSprites[j].getY()
									+ this.tileSprites[j].getHeight() > GameCanvas.screenHeight
									+ game.scrollY) { // 出屏幕消失
								itemSprites[j].setVisible(false);
							}
						}
					}
					break;
				case 3:

					// Touching a wing hides it and puts the hero in action 12 with flying set,
					// moving at the scroll speed; action 12 is exempt from most collisions in this
					// class.
					if (itemSprites[j].isVisible()) {
						if (this.game.heroSprite.getAction() != 8
								&& this.game.heroSprite.getAction() != 12) {
							if (game.player.state != 7) {
								if (GameManager.collides(this.game.heroSprite,
										itemSprites[j])) {
									itemSprites[j].setVisible(false);
									this.game.heroSprite.setAction(12);
									this.game.heroSprite.setFrameIndex(0);
									game.player.velX = 0;
									game.player.velY = game.scrollSpeed;
									phase = 5;
									game.player.flying = true;
									game.player.wingTimer = 0;

								}
							}
						}
					}

					break;
				case 4:
					// Action 0 is intact; touching it or, in straight mode only, a bullet head
					// breaks it to action 1.
					if (itemSprites[j].isVisible()) {
						if (itemSprites[j].getAction() == 0) {
							if (this.game.heroSprite.getAction() != 8
									&& this.game.heroSprite.getAction() != 12) {
								if (game.player.state != 7) {
									if (GameManager.collides(this.game.heroSprite,
											itemSprites[j])) {
										itemSprites[j].setAction(1);
									}
								}
							}
							// Only the head slot of each straight-bullet row can break goods.
							if (attackMode == 0) {
							for (int i = 0; i < 4; i++) {
								if (this.playerBullets[i][0] != null) {
									if (GameManager.collides(this.playerBullets[i][0], itemSprites[j])) {
											itemSprites[j].setAction(1);
											break;
										}
									}
								}
							}

							// Intact goods animate continuously while waiting to be hit.
							itemSprites[j].nextFrame();
						} else {
							// 掉落商品
							if (itemSprites[j].getFrameIndex() < itemSprites[j]
									.getFrameCount() - 1) {
								// The break animation plays once; then the item hides and
								// goodsBullet appears on top of this platform.
								itemSprites[j].nextFrame();
							} else {
								this.itemSprites[j].setVisible(false);
								this.goodsBullet.setPosition(tileSprites[j].getX(), tileSprites[j].getY()
										- tileSprites[j].getHeight());

							}
						}
					} else {

						// goodsBullet is one sprite shared by all goods platforms; collecting it
						// switches attackMode and marks the matching weapon icon with frame 1.
						if (this.goodsBullet.isVisible()) {
							if (GameManager.collides(this.game.heroSprite, this.goodsBullet)) {
								// Icons: weaponSprites 0 homing, 1 shield, 2 spread; shield mode
								// also moves the shield onto the hero.
								switch (this.goodsBullet.getAction()) {
								case 0:
									// 切换为护体子弹
									attackMode = 2;
									this.shieldBullet.setPosition(
											game.heroSprite.getX(),
											game.heroSprite.getY());
									game.weaponSprites[1].setFrameIndex(1);
									break;
								case 1:
									// 切换为散弹子弹
									attackMode = 3;
									game.weaponSprites[2].setFrameIndex(1);
									break;
								case 2:
									// 切换为追踪子弹
									attackMode = 1;
									game.weaponSprites[0].setFrameIndex(1);
									break;

								}

								this.goodsBullet.setVisible(false);
							}

						}

					}
					break;
				}


			}
		}

		// Boss逻辑
		if (GameManager.fullVersion == 0 && flow.levelIndex == 3) {
			// Runs only in the build with fullVersion 0 and only on level index 3; bossSprite must
			// have been built by loadLevel.
			if (this.bossSprite.isVisible()) {
				if (bossActive) {
					// Set every active frame, so the per-map attack code below always runs while
					// the boss is active.
					this.bossAttacking = true;
					// Each map's boss has its own movement and bullet pattern; all share the
					// defeat rule of bossLives at 0 while lives plus hearts exceed 1.
					switch (this.flow.mapIndex) {
					case 0:

						// Map 0: action 2 is the hit animation set by player bullets; when it ends
						// the boss either is defeated or returns to action 1.
						if (bossSprite.getAction() == 2) {
							if (bossSprite.getFrameIndex() < bossSprite.getFrameCount() - 1) {
								bossSprite.nextFrame();
							} else {
								// Defeat drops the key at the boss, hides it and sets exiting and
								// phase 3; exiting also stops tutorial triggers in updateBullets.
								if (bossLives <= 0 && flow.lives + flow.hearts > 1) {
									this.keySprite.setPosition(bossSprite.getX(), bossSprite.getY());
									bossSprite.setVisible(false);
									bossActive = false;
									exiting = true;
									phase = 3;
								} else {
									bossSprite.setAction(1);
									bossSprite.setFrameIndex(0);
								}
								// Re-arms damage after each hit animation, so the next bullet
								// contact counts.
								bossHitArmed = true;
							}

						}

						// Idle and normal actions loop freely; the hit action 2 is advanced only
						// by the block above.
						if (bossSprite.getAction() == 0 || bossSprite.getAction() == 1) {
							bossSprite.nextFrame();
						}

						if (bossAttacking) {
							// Reverses only when moving outward past x 80 or 160, so the bubble
							// cannot jitter at the boundary.
							if (bossBullets[0].getX() < 80 && bossDx[0] < 0 || bossBullets[0].getX() > 160
									&& bossDx[0] > 0) {
								bossDx[0] = -bossDx[0];
							}

							if (bossBullets[0].getFrameIndex() < bossBullets[0].getFrameCount() - 1) {
								bossBullets[0].nextFrame();

							}

							bossBullets[0].translate(bossDx[0], bossDy[0]);

							// A hit costs 1 heart if airborne; any frame without contact sets
							// airborne true again.
							if (GameManager.collides(bossBullets[0], this.game.heroSprite)) {

								if (game.heroSprite.getAction() != 8
										&& this.game.heroSprite.getAction() != 12) {
									if (game.player.airborne) {
										
										game.player.heartChanging = true;
										PlayerController.heartChange = 1;
										game.flashing = true;
										game.player.airborne = false;
									}
								}

							} else {
								// Re-arms damage as soon as the bubble stops overlapping the hero.
								game.player.airborne = true;
							}

							// Once 30 pixels above the view top the bubble respawns at the boss
							// offset, keeping its current dx sign.
							if (bossBullets[0].getY() < game.scrollY - 30) {
								bossBullets[0].setPosition(
										bossSprite.getX() - 20, bossSprite
										.getY() - 30);
							}
						}

						break;

					case 1:
						// Map 1: the boss animates every frame and can be defeated at any time,
						// not only after a hit animation.
						bossSprite.nextFrame();
						if (bossLives <= 0 && flow.lives + flow.hearts > 1) {
							this.keySprite.setPosition(bossSprite.getX(), bossSprite.getY());
							bossSprite.setVisible(false);
							bossActive = false;
							exiting = true;
							phase = 3;
						}
						if (bossAttacking) {
							for (int i = 0; i < 3; i++) {
								for (int j = 0; j < slotsPerRow; j++) {
									// Slots outside the screen width or the visible band are
									// hidden.
									if (bossBulletGrid[i][j].getX() < 0
											|| bossBulletGrid[i][j].getX() > 0 + GameCanvas.screenWidth
											|| bossBulletGrid[i][j]
													                     .getY() < game.scrollY
															                     || bossBulletGrid[i][j].getY() > game.scrollY
															                     + GameCanvas.screenHeight) {
										bossBulletGrid[i][j].setVisible(false);
									}
								}
							}

							// When every slot is hidden, bossTimer counts up; on its sixth idle
							// frame the whole grid respawns at the boss centre.
							boolean isActive = false;
							for (int i = 0; i < 3; i++) {
								for (int j = 0; j < slotsPerRow; j++) {
									if (bossBulletGrid[i][j].isVisible()) {
										isActive = true;
										break;
									}
								}
							}				
							
							// bossTimer is cleared after each volley, so volleys are at least six
							// frames apart.
							if (!isActive) {
								bossTimer++;
								if (bossTimer > 5) {
									// 重新从boss身体内部发射子弹
									for (int i = 0; i < 3; i++) {
										for (int j = 0; j < slotsPerRow; j++) {
											bossBulletGrid[i][j].setVisible(true);

											bossBulletGrid[i][j].setPosition(bossSprite.getX(), bossSprite.getY()
													- bossSprite.getHeight() / 2);
											if (j == 0) {
												bossBulletGrid[i][0].setAction(0);
												bossBulletGrid[i][0].setFrameIndex(0);
											} else {
												bossBulletGrid[i][j].setAction(1);
												bossBulletGrid[i][j].setFrameIndex(0);
											}
										}

									}
									bossTimer = 0;
								}
							}

							// 移动子弹并检测碰撞
							boolean isAnyHit = false;
							// Slots are moved tail first, each copying the slot ahead before
							// moving, so the trail follows the head one step behind.
							for (int i = 0; i < 3; i++) {
								for (int j = slotsPerRow - 1; j >= 0; j--) {
									if (j > 0) {
										bossBulletGrid[i][j].setPosition(
												bossBulletGrid[i][j - 1].getX(),
												bossBulletGrid[i][j - 1].getY());
										bossBulletGrid[i][j].setVisible(
												bossBulletGrid[i][j - 1].isVisible());
									}
									// Row 0 moves (-6, 6), row 1 (0, 6), row 2 (6, 6).
									if (i == 0) {
										bossBulletGrid[i][j].translate(-bossDx[i], bossDy[i]);
									} else if (i == 1) {
										bossBulletGrid[i][j].translate(0, bossDy[i]);
									} else if (i == 2) {
										bossBulletGrid[i][j].translate(bossDx[i], bossDy[i]);
									}

									bossBulletGrid[i][j].nextFrame();									
								}
								// Only each row's head is tested; a damaging hit also hides that
								// head.
								if (GameManager.collides(bossBulletGrid[i][0], this.game.heroSprite)) {
									isAnyHit = true;
									if (game.heroSprite.getAction() != 8
											&& this.game.heroSprite.getAction() != 12) {
										if (game.player.airborne) {
											bossBulletGrid[i][0].setVisible(false);
											game.player.heartChanging = true;
											PlayerController.heartChange = 1;
											game.player.airborne = false;
										}
									}
								} else if (i == 2 && !isAnyHit) {
									// Damage is re-armed only at the last row when no row has hit
									// this frame.
									game.player.airborne = true;
								}
							}

						}

						break;
					case 2:
						// Map 2: action 0 animates; three bullets rise from the boss centre and
						// are culled and respawned like map 1's grid.
						if (bossSprite.getAction() == 0) {
							bossSprite.nextFrame();

						}
						if (bossLives <= 0 && flow.lives + flow.hearts > 1) {
							this.keySprite.setPosition(bossSprite.getX(), bossSprite.getY());
							bossSprite.setVisible(false);
							bossActive = false;
							exiting = true;
							phase = 3;
						}
						if (bossAttacking) {
							// Bullets outside the screen width or visible band are hidden.
							for (int i = 0; i < bossBullets.length; i++) {
								if (bossBullets[i].getX() < 0
										|| bossBullets[i].getX() > 0 + GameCanvas.screenWidth
										|| bossBullets[i].getY() < game.scrollY
										|| bossBullets[i].getY() > game.scrollY
												+ GameCanvas.screenHeight) {
									bossBullets[i].setVisible(false);
								}

							}

							// bossTimer counts only while all three are hidden and triggers a new
							// volley on its sixth idle frame.
							boolean isActive = false;
							for (int i = 0; i < bossBullets.length; i++) {
								if (bossBullets[i].isVisible()) {
									isActive = true;
									break;
								}
							}
							if (!isActive) {
								bossTimer++;
								if (bossTimer > 5) {
									// 重新从boss身体内部发射子弹
									for (int i = 0; i < bossBullets.length; i++) {
										bossBullets[i].setVisible(true);
										bossBullets[i].setPosition(
												bossSprite.getX(), bossSprite
												.getY()
												- bossSprite
												.getHeight() / 2);

										bossBullets[i].setAction(0);
										bossBullets[i].setFrameIndex(0);

									}
									bossTimer = 0;
								}
							}

							// 移动子弹并检测碰撞
							for (int i = 0; i < bossBullets.length; i++) {
								// Bullet 0 moves (-6, -6), bullet 1 (0, -6), bullet 2 (6, -6), so
								// the volley fans upward.
								if (i == 0) {
									bossBullets[i].translate(-bossDx[i],
											-bossDy[i]);
								} else if (i == 1) {
									bossBullets[i].translate(0, -bossDy[i]);
								} else if (i == 2) {
									bossBullets[i].translate(bossDx[i],
											-bossDy[i]);
								}

								bossBullets[i].nextFrame();
								// Re-arms damage only when none of the three bullets touches the
								// hero.
								if (!GameManager.collides(bossBullets[i], this.game.heroSprite)) {
									boolean isAnyHit = false;
									for (int k = 0; k < bossBullets.length; k++) {
										if (GameManager.collides(bossBullets[k],
												this.game.heroSprite)) {
											isAnyHit = true;
											break;
										}
									}
									if (!isAnyHit) {

										game.player.airborne = true;
									}
								} else {

									if (game.heroSprite.getAction() != 8
											&& this.game.heroSprite.getAction() != 12) {
										if (game.player.airborne) {
											game.player.heartChanging = true;
											PlayerController.heartChange = 1;
											game.player.airborne = false;
										}
									}
								}

							}

						}
						break;

					case 3:
						if (bossLives <= 0 && flow.lives + flow.hearts > 1) {
							this.keySprite.setPosition(bossSprite.getX(), bossSprite.getY());
							bossSprite.setVisible(false);
							bossActive = false;
							exiting = true;
							phase = 3;

						}

						// Map 3 cycle: at bossTimer 0 or above 80 the boss restarts action 0 and
						// the screen shakes; the timer counts 0..80, so each cycle is 81 frames.
						if (bossTimer == 0 || bossTimer > 80) {
							bossSprite.setAction(0);
							bossSprite.setFrameIndex(0);
							flow.shaking = true;							
							bossTimer = 0;
						}

						// Action 0 plays once and then hands off to action 2, which loops until
						// the next cycle.
						if (bossSprite.getAction() == 0) {
							if (bossSprite.getFrameIndex() < bossSprite.getFrameCount() - 1) {
								bossSprite.nextFrame();
							} else {
								bossSprite.setAction(2);
								bossSprite.setFrameIndex(0);
							}

						} else if (bossSprite.getAction() == 2) {
							bossSprite.nextFrame();
						}

						if (bossAttacking) {
							// Shards drop at bossTimer 0, 20 and 40, each from the hero's current
							// x at the view top.
							if (bossTimer <= 40 && bossTimer % 20 == 0) {								
								bossBullets[0].setVisible(true);
								bossBullets[0].setPosition(game.heroSprite.getX(), game.scrollY);								
								bossBullets[0].setAction(0);
								bossBullets[0].setFrameIndex(0);
							}

							// Frame 0 is falling; hitting the hero or the last platform advances
							// the frame, which starts the shatter animation.
							if (bossBullets[0].getFrameIndex() == 0) {
								bossBullets[0].translate(0, bossDy[0]);

								if (GameManager.collides(bossBullets[0],
										this.game.heroSprite)) {
									if (game.heroSprite.getAction() != 8
											&& this.game.heroSprite.getAction() != 12) {
										if (game.player.airborne) {
											bossBullets[0].nextFrame();
											game.player.heartChanging = true;
											PlayerController.heartChange = 1;
											game.player.airborne = false;
										}
									}
								} else {
									// Not touching the hero re-arms damage even before the shard
									// lands.
									if (GameManager.collides(bossBullets[0],
											this.tileSprites[tileCount - 1])) {
										bossBullets[0].nextFrame();
									}
									game.player.airborne = true;
								}
							} else {
								// After impact the shatter plays once and then the shard hides
								// until the next drop.
								if (bossBullets[0].getFrameIndex() < bossBullets[0].getFrameCount() - 1) {
									bossBullets[0].nextFrame();
								} else {
									bossBullets[0].setVisible(false);
								}
							}

							// The timer advances only while attacking, which drives the 81-frame
							// cycle above.
							bossTimer++;
						}
						break;
					}

					// The boss patrols at 15 pixels per frame, turning at x below 50 or when its
					// right half passes 35 pixels from the screen edge; it uses the initial 10
					// until the first turn.
					if (bossSprite.getX() < 50) {
						bossSpeed = 15;
					} else if (bossSprite.getX() + bossSprite.getWidth()
							/ 2 > 0 + GameCanvas.screenWidth - 35) {
						bossSpeed = -15;
					}

					// All four maps share this horizontal patrol.
					bossSprite.translate(bossSpeed, 0);
				}

			}
		}

	}

	// ==================== 怪物系统 ====================

	public final void loadMonsterImages(int[] monsterData) {
		// Records the ids so loadLevel can pick a random monster; ids without a case load nothing
		// and have no table.
		monsterTypes = new int[monsterData.length];

		for (int i = 0; i < monsterData.length; ++i) {
			// 加载对应怪物图片和精灵表
			switch (monsterData[i]) {
			case 0:
				this.monsterImages[0] = GameUtil.loadImage("images/monster_cang_ying");
				this.monsterTables[0] = new DataTable("/sprite/monster_cang_ying.sprite", this.monsterImages[0]);
				break;
			case 1:
				this.monsterImages[1] = GameUtil.loadImage("images/monster_ci_wei");
				this.monsterTables[1] = new DataTable("/sprite/monster_ci_wei.sprite", this.monsterImages[1]);
				break;
			case 2:
				this.monsterImages[2] = GameUtil.loadImage("images/monster_piao_chong");
				this.monsterTables[2] = new DataTable("/sprite/monster_piao_chong.sprite", this.monsterImages[2]);
				break;
			case 3:
				this.monsterImages[3] = GameUtil.loadImage("images/monster_she");
				this.monsterTables[3] = new DataTable("/sprite/monster_she.sprite", this.monsterImages[3]);
				break;
			case 4:
				this.monsterImages[4] = GameUtil.loadImage("images/monster_tu_jiu");
				this.monsterTables[4] = new DataTable("/sprite/monster_tu_jiu.sprite", this.monsterImages[4]);
				break;
			case 5:
				this.monsterImages[5] = GameUtil.loadImage("images/monster_zhi_zhu");
				this.monsterTables[5] = new DataTable("/sprite/monster_zhi_zhu.sprite", this.monsterImages[5]);
				break;
			case 6:
				this.monsterImages[6] = GameUtil.loadImage("images/monster_qing_wa");
				this.monsterTables[6] = new DataTable("/sprite/monster_qing_wa.sprite", this.monsterImages[6]);
				break;				
			}
			monsterTypes[i] = monsterData[i];
		}

	}

	// ==================== 玩家子弹实现 ====================

	public final void fire() {
		// Respawns every bullet of the current mode at the hero, even those still flying; shield
		// mode needs nothing because the shield follows the hero when drawn.
		switch (attackMode) {
		case 0:
			// 发射直线子弹
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < slotsPerRow; j++) {
					playerBullets[i][j].setVisible(true);
					playerBullets[i][j].setPosition(game.heroSprite.getX(), game.heroSprite.getY()
									- game.heroSprite.getHeight() / 2);
					if (j == 0) {
						this.playerBullets[i][0].setAction(0);
						this.playerBullets[i][0].setFrameIndex(0);
					} else {
						this.playerBullets[i][j].setAction(1);
						this.playerBullets[i][j].setFrameIndex(0);
					}
				}
				
			}
			break;
		case 1:
			// 重置追踪子弹位置和状态
			for (int i = 0; i < homingBullets.length; i++) {
				// Homing bullets start 10 pixels lower than straight and spread bullets; only slot
				// 0 uses the head action.
				homingBullets[i].setVisible(true);
				homingBullets[i].setPosition(game.heroSprite.getX(), game.heroSprite.getY()
								- game.heroSprite.getHeight() / 2 + 10);
				if (i == 0) {
					this.homingBullets[0].setAction(0);
					this.homingBullets[0].setFrameIndex(0);
				} else {
					this.homingBullets[i].setAction(1);
					this.homingBullets[i].setFrameIndex(0);
				}
			}
			break;
		// Shield mode has no projectiles to launch.
		case 2:
			break;
		case 3:
			// 重置散弹子弹位置和状态
			for (int i = 0; i < spreadBullets.length; i++) {
				spreadBullets[i].setVisible(true);
				spreadBullets[i].setPosition(game.heroSprite.getX(), game.heroSprite.getY()
								- game.heroSprite.getHeight() / 2);
				spreadBullets[i].setAction(0);
				spreadBullets[i].setFrameIndex(0);
			}
			
		}
	}

	// ==================== 子弹是否仍在飞行 ====================

	private boolean hasActiveBullets() {
		// Shield mode and unknown modes always report false, since they have no pool checked here.
		switch (attackMode) {
		case 0:
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < slotsPerRow; j++) {
					if (playerBullets[i][j].isVisible()) {
						return true;
					}
				}
			}
			break;
		case 1:
			for (int i = 0; i < homingBullets.length; i++) {
				if (homingBullets[i].isVisible()) {
					return true;
				}
			}
			break;
		case 3:
			for (int i = 0; i < spreadBullets.length; i++) {
				if (spreadBullets[i].isVisible()) {
					return true;
				}
			}
			break;
		}
		return false;
	}

	// ==================== 渲染系统 ====================

	public final void drawTiles() {		
		

		// Same visible-row window as update, so only platforms near the view are drawn.
		int firstTile = (game.scrollY - tileSprites[0].getY()) / 32;
		int lastTile = firstTile + 10 + 2;
		if (firstTile < 0) {
			firstTile = 0;
		}
		if (lastTile >= tileSprites.length) {
			lastTile = tileSprites.length - 1;
		}

		// World y is converted to screen y by subtracting scrollY.
		for (int i = firstTile; i <= lastTile; i++) {
			if (tileSprites[i] != null) {
				if (tileSprites[i].isVisible()) {
					tileSprites[i].drawAt(game.graphics,tileSprites[i].getX(),tileSprites[i].getY() - game.scrollY);
				}

				if (itemSprites[i] != null) {
					if (itemSprites[i].isVisible()) {
						itemSprites[i].drawAt(game.graphics,itemSprites[i].getX(), itemSprites[i]
								.getY()
								- game.scrollY);											
					} else if(itemTypes[i] == 4) {
						if (this.goodsBullet.isVisible()) {
							this.goodsBullet.drawAt(game.graphics, this.goodsBullet.getX(), this.goodsBullet.getY() - game.scrollY);
						}
					}
				}				
			}
		}
		
		// The hint animates only while drawn, on level 0 of maps 0, 2 and 3.
		if (game.hintSprite != null) {
			switch (flow.mapIndex) {
			case 0:
			case 2:
			case 3:
				if (flow.levelIndex == 0) {
					if (game.hintSprite.isVisible()) {
						this.game.hintSprite.drawAt(game.graphics, game.hintSprite.getX(), game.hintSprite.getY() - game.scrollY);
						this.game.hintSprite.nextFrame();
					}
				}			
				break;
			case 1:
				break;
			}
		}
		
		// Progress counts platforms passed beyond a view edge; the branch depends on which end
		// holds the special platform.
		switch (GameScreen.levelType) {

		case 2:
			// Scans downward, so the last assignment comes from the lowest index below the view,
			// e.g. tiles 45..59 below with tileCount 60 give 15.
			for (int i = tileSprites.length - 1; i >= 0; i--) {
				if (this.tileSprites[i] != null) {
					if (this.tileSprites[i].getY() > game.scrollY + GameCanvas.screenHeight) {
						// 获取最高行
						this.progressCount = tileCount - i;
					}
				}
			}
			break;
		case 8:
			// Scans upward, so the last assignment comes from the highest index above the view
			// top, e.g. tiles 0..14 above give 14.
			for (int i = 0; i < tileSprites.length; i++) {
				if (this.tileSprites[i] != null) {
					if (this.tileSprites[i].getY() < game.scrollY) {
						// 获取最高行
						this.progressCount = i;
					}
				}
			}
			break;
		}

		// The boss body is drawn here; its bullets are drawn by drawBossBullets.
		if (GameManager.fullVersion == 0) {
			if (flow.levelIndex == 3 && this.bossSprite.isVisible()) {
				this.bossSprite.drawAt(game.graphics, bossSprite.getX(), bossSprite.getY() - game.scrollY);
			}
		}

		
	}

	// ==================== 玩家子弹渲染 ====================
		
	public final void drawPlayerBullets() {
		switch (attackMode) {
		case 0:
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < slotsPerRow; j++) {
					if (playerBullets[i][j].isVisible()) {
						playerBullets[i][j].drawAt(game.graphics, playerBullets[i][j].getX(), playerBullets[i][j].getY() - game.scrollY);
					}
				}
			}

			break;
		case 1:
			for (int i = 0; i < homingBullets.length; i++) {
				if (homingBullets[i].isVisible()) {
					homingBullets[i].drawAt(game.graphics, homingBullets[i].getX(), homingBullets[i].getY() - game.scrollY);
				}
			}
			break;
		case 2:
			// The shield is moved onto the hero every draw, 5 pixels lower, and is drawn without a
			// visibility check.
			shieldBullet.setPosition(game.heroSprite.getX(), game.heroSprite.getY() + 5);
			shieldBullet.drawAt(game.graphics, shieldBullet.getX(), shieldBullet.getY() - game.scrollY);
			break;
		case 3:
			for (int i = 0; i < spreadBullets.length; i++) {
				if (spreadBullets[i].isVisible()) {
					spreadBullets[i].drawAt(game.graphics, spreadBullets[i].getX(), spreadBullets[i].getY() - game.scrollY);
				}
			}
			break;
		}
	}

	// 绘制Boss子弹
	public final void drawBossBullets() {
		// Boss bullets are drawn only while the boss is active and visible, so they vanish as soon
		// as it is defeated.
		if (flow.levelIndex == 3) {
			if (bossActive && bossSprite.isVisible()) {

				switch (flow.mapIndex) {
				case 0:
					// Map 0's bubble is drawn without a visibility check, since update only
					// recycles it.
					bossBullets[0].drawAt(game.graphics, bossBullets[0].getX(), bossBullets[0].getY() - game.scrollY);
					break;
				case 1:
					for (int i = 0; i < 3; i++) {
						for (int j = 0; j < slotsPerRow; j++) {
							if (bossBulletGrid[i][j].isVisible()) {
								bossBulletGrid[i][j].drawAt(game.graphics, bossBulletGrid[i][j].getX(), bossBulletGrid[i][j].getY()
												- game.scrollY);
							}
						}
					}
					break;
				case 2:
					for (int i = 0; i < bossBullets.length; i++) {
						if (bossBullets[i].isVisible()) {
							bossBullets[i].drawAt(game.graphics, bossBullets[i].getX(), bossBullets[i].getY() - game.scrollY);
						}
					}
					break;
				case 3:
					if (bossBullets[0].isVisible()) {
						bossBullets[0].drawAt(game.graphics, bossBullets[0].getX(), bossBullets[0].getY() - game.scrollY);
					}
					break;
				}


			}

		}
	}

	// ==================== 子弹更新与引导触发 ====================

	public final void updateBullets() {
		switch (attackMode) {
		case 0:
			// Velocity is rewritten each frame only while the head has not hit anything; after a
			// hit (action 2) it keeps the stop-and-scroll velocity set below.
			if (playerBullets[0][0].getAction() != 2) {
				bulletDx[0] = 0;
				bulletDy[0] = -25;
				if (GameScreen.levelType == 2) {
					bulletDy[0] = -25 + game.scrollSpeed;
				} else {
					bulletDy[0] = -25;
				}
				
			}
			
			// The downward row adds scrollSpeed on levelType 8 unless frozen; e.g. scrollSpeed 3
			// gives 28 pixels per frame.
			if (playerBullets[1][0].getAction() != 2) {
				bulletDx[1] = 0;
				if (!transitioning && GameScreen.levelType == 8) {
					bulletDy[1] = 25 + game.scrollSpeed;
				} else {
					bulletDy[1] = 25;
				}
			}

			// Rows 2 and 3 fly left and right at 25 pixels per frame.
			if (playerBullets[2][0].getAction() != 2) {
				bulletDx[2] = -25;
				bulletDy[2] = 0;

			}
			if (playerBullets[3][0].getAction() != 2) {
				bulletDx[3] = 25;
				bulletDy[3] = 0;

			}
			

			// For each row, every item slot is tested, so the boss check below also runs once per
			// item slot per frame.
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < itemSprites.length; j++) {

					// 子弹击中怪物
					if (itemSprites[j] != null && this.itemTypes[j] == 2) {
						// Only live monsters (action 0) can be hit, and only by a head still in
						// flight.
						if (this.itemSprites[j].isVisible() && this.itemSprites[j].getAction() == 0) {
							// A hit starts the monster's death action and switches the head to
							// impact action 2 at the monster centre, hiding slot 1 so the trail
							// starts to collapse.
							if (playerBullets[i][0].getAction() == 0) {
								if (GameManager.collides(this.playerBullets[i][0], this.itemSprites[j])) {
									this.itemSprites[j].setAction(1);
									this.itemSprites[j].setFrameIndex(0);
									playerBullets[i][0].setAction(2);
									playerBullets[i][0].setFrameIndex(0);									
									playerBullets[i][1].setVisible(false);									
									playerBullets[i][0].setPosition(itemSprites[j].getX(),itemSprites[j]
													.getY()
													- itemSprites[j].getHeight()
													/ 2
													+ playerBullets[i][0].getHeight()
													/ 2);	
									bulletDx[i] = 0;
									bulletDy[i] = game.scrollSpeed;
								}
							}
						}
					}

					// 玩家的子弹碰撞boss判定
					if (bossSprite != null) {					

						// Only a head still in flight can hit the boss; after a hit it is in
						// action 2 and skips the rest of the item loop.
						if (playerBullets[i][0].getAction() == 0) {
							// On contact the head stops at the boss centre and rides the scroll.
							if (GameManager.collides(this.playerBullets[i][0], bossSprite)) {
								playerBullets[i][0].setAction(2);								
								playerBullets[i][1].setVisible(false);
								playerBullets[i][0].setPosition(bossSprite.getX(), bossSprite.getY() - bossSprite.getHeight() / 2 + playerBullets[i][0].getHeight() / 2);
								bulletDx[i] = 0;
								bulletDy[i] = game.scrollSpeed;

								// boss扣血
								if (bossHitArmed) {
									// Lives never go below 0; on map 0 the hit also starts the
									// boss's hit animation, which update plays before checking
									// defeat.
									if (bossLives > 0) {
										--bossLives;
										switch (flow.mapIndex) {
										case 0:											
											bossSprite.setAction(2);
											bossSprite.setFrameIndex(0);											
											break;
										}									
									}
									bossHitArmed = false;
								} else {
									bossHitArmed = true;
								}

							} else {
								// Any miss re-arms, so the next contact deals damage.
								bossHitArmed = true;
							}
						}
					}
				}
					// 子弹移动
					playerBullets[i][0].translate(bulletDx[i], bulletDy[i]);

					// 移动子弹并检测碰撞
					for (int j = 0; j < slotsPerRow; j++) {
						// Slots outside the screen width or the visible band are hidden, and a
						// head whose impact animation reached its last frame is hidden too.
						if (playerBullets[i][j].getX() < 0
								|| playerBullets[i][j].getX() > 0
								+ GameCanvas.screenWidth
								|| playerBullets[i][j].getY() < game.scrollY
								|| playerBullets[i][j].getY() > game.scrollY
								+ GameCanvas.screenHeight) {
							playerBullets[i][j].setVisible(false);
						}

						playerBullets[i][j].nextFrame();
						if (playerBullets[i][j].getAction() == 2) {
							if (playerBullets[i][j].getFrameIndex() == playerBullets[i][j].getFrameCount() - 1) {
								playerBullets[i][j].setVisible(false);
							}
						}

					}


					// Tail first, so each slot takes the previous slot's position before that slot
					// moves.
					for (int j = slotsPerRow - 1; j >= 0; j--) {
						if (j > 0) {
							// In flight, slots copy positions only; after impact slots 2..4 also
							// copy visibility, so the hidden slot 1 spreads one slot per frame and
							// the trail is gone three frames later.
							if (playerBullets[i][0].getAction() != 2) {
								playerBullets[i][j].setPosition(
										playerBullets[i][j - 1].getX(),
										playerBullets[i][j - 1].getY());
							} else {
								if (j > 1) {
									playerBullets[i][j].setPosition(
											playerBullets[i][j - 1].getX(),
											playerBullets[i][j - 1].getY());
									playerBullets[i][j].setVisible(
											playerBullets[i][j - 1].isVisible());
								}
							}

						}
					}
										
		
				}		

			
			// Re-arms firing once no straight, homing or spread bullet of the current mode remains
			// visible.
			if (!hasActiveBullets()) {
				fireReady = true;
				lockedTarget = -1;
			}
			break;
		case 1:
			// Starts with the screen diagonal as the largest distance, so any monster in view is
			// closer and can become the target.
			int targetIndex = -1;
			int minDistance = GameUtil.distance(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int j = 0; j < tileSprites.length; j++) {

				if (itemSprites[j] == null)
					continue;

				// 寻找屏幕内最近的怪物
				if (this.itemTypes[j] == 2) {
					// Candidates are live, visible monsters between the view top and one monster
					// height past its bottom.
					if (this.itemSprites[j].isVisible() && itemSprites[j].getAction() == 0 && itemSprites[j].getY() > game.scrollY && itemSprites[j].getY() < game.scrollY
							+ GameCanvas.screenHeight + itemSprites[j].getHeight()) {
						int distance = GameUtil.distance(
								homingBullets[0].getX(),
								homingBullets[0].getY()
								- homingBullets[0].getHeight() / 2,
								itemSprites[j].getX(),
								itemSprites[j].getY());
						if (distance < minDistance) {
							minDistance = distance;
							targetIndex = j;
						}
					}

				}
			}
			if (targetIndex != -1) {
				// The head steers only while in flight; after impact it holds still.
				if (this.homingBullets[0].getAction() == 0) {
					int deltaX = this.itemSprites[targetIndex].getX()
							- this.homingBullets[0].getX();
					int deltaY = this.itemSprites[targetIndex].getY()
							- this.itemSprites[targetIndex].getHeight()
							/ 2
							- (this.homingBullets[0].getY() - this.homingBullets[0]
									.getHeight() / 2);
					// Axis-aligned targets get a straight 25-pixel step, avoiding division by zero
					// in the slope below.
					if (deltaX == 0 || deltaY == 0) {
						int stepX = 0;
						int stepY = 0;
						if (deltaX == 0 && deltaY < 0) {
							stepX = 0;
							stepY = -25;
						} else if (deltaX == 0 && deltaY > 0) {
							stepX = 0;
							stepY = 25;
						} else if (deltaY == 0 && deltaX < 0) {
							stepX = -25;
							stepY = 0;
						} else if (deltaY == 0 && deltaX > 0) {
							stepX = 25;
							stepY = 0;
						}

						this.homingBullets[0].translate(stepX, stepY);
					} else { // 按整数斜率将每帧位移归一化为约25像素
						// Integer slope, e.g. dx 30, dy -60 gives -2, so stepX = 25/sqrt(5) = 11
						// and stepY = 50/sqrt(5) = 22, moving (11, -22); when |dy| < |dx| the
						// slope truncates to 0 and the head moves 25 pixels purely sideways.
						int slope = deltaY / deltaX;
						int stepX = (int) (25.0D / Math.sqrt(1 + slope * slope));
						int stepY = (int) Math.abs(slope * 25
								/ Math.sqrt(1 + slope * slope));
						if (deltaX > 0 && deltaY < 0) {
							homingBullets[0].translate(stepX, -stepY);
						} else if (deltaX < 0 && deltaY < 0) {
							homingBullets[0].translate(-stepX, -stepY);
						} else if (deltaX < 0 && deltaY > 0) {
							homingBullets[0].translate(-stepX, stepY);
						} else if (deltaX > 0 && deltaY > 0) {
							homingBullets[0].translate(stepX, stepY);
						}

					}
				}

			} else{
			// With no target in view the head rises 20 pixels per frame.
			homingBullets[0].translate(0, -20);
			}

			// Tail first, each trail slot copies the slot ahead's position and visibility, so the
			// trail lags one frame per slot.
			for (int i = homingBullets.length - 1; i >= 0; i--) {
				this.homingBullets[i].nextFrame();
				if (i > 0) {
					homingBullets[i].setPosition(
							homingBullets[i - 1].getX(),
							homingBullets[i - 1].getY());
					homingBullets[i].setVisible(
							homingBullets[i - 1].isVisible());
				}
				// Hit tests run only while the head is in flight; a hit switches it to impact
				// action 2 at the target centre and hides slot 1.
				if (homingBullets[0].getAction() == 0) {
					if (targetIndex != -1) {
						if (GameManager.collides(this.homingBullets[0], this.itemSprites[targetIndex])) {
							homingBullets[1].setVisible(false);
							homingBullets[0].setAction(2);
							homingBullets[0].setFrameIndex(0);
							itemSprites[targetIndex].setAction(1);
							itemSprites[targetIndex].setFrameIndex(0);
							homingBullets[0].setPosition(itemSprites[targetIndex].getX(), itemSprites[targetIndex].getY() - itemSprites[targetIndex].getHeight() / 2);
						}
					}

					// 玩家的子弹碰撞boss判定
					if (bossSprite != null) {
						// Homing hits on the boss do not consult bossHitArmed; on map 0 the hit
						// action 1 is replaced by action 2.
						if (GameManager.collides(this.homingBullets[0], bossSprite)) {
							homingBullets[1].setVisible(false);
							homingBullets[0].setAction(2);
							homingBullets[0].setFrameIndex(0);
							bossSprite.setAction(1);
							bossSprite.setFrameIndex(0);
							homingBullets[0].setPosition(bossSprite.getX(), bossSprite.getY() - bossSprite.getHeight() / 2);
							// boss扣血
							if (bossLives > 0) {
								--bossLives;
								switch (flow.mapIndex) {
								case 0:
									bossSprite.setAction(2);
									break;
								}
							}
						}
					}
				} else {
					// The impact animation plays once, then the head hides and the trail follows
					// it out.
					if (homingBullets[0].getAction() == 2) {									
						if (homingBullets[0].getFrameIndex() == homingBullets[0].getFrameCount() - 1) {
							homingBullets[0].setVisible(false);
						}												
					}
				}
				
				// Homing bullets are culled 20 pixels below the view top rather than at the top
				// edge.
				if (homingBullets[i].getX() < 0
						|| homingBullets[i].getX() > 0 + GameCanvas.screenWidth
						|| homingBullets[i].getY() < game.scrollY + 20
						|| homingBullets[i].getY() > game.scrollY
						+ GameCanvas.screenHeight) {
					homingBullets[i].setVisible(false);
				}

			}

			if (!hasActiveBullets()) {
				fireReady = true;
				lockedTarget = -1;
			}
			break;
		case 2:
			// The shield animates every frame and damages by contact rather than by flight.
			shieldBullet.nextFrame();

			for (int i = 0; i < itemSprites.length; i++) {

				if (itemSprites[i] != null && this.itemTypes[i] == 2) {
					if (this.itemSprites[i].isVisible()
							&& itemSprites[i].getAction() == 0) {
						if (GameManager.collides(this.shieldBullet, this.itemSprites[i])) {
							// Any live monster touching the shield is stored and hidden below.
							lockedTarget = i;
						}
					}
				}
			}

				// 玩家的子弹碰撞boss判定
				if (bossSprite != null) {					
					// Same armed toggle as the other modes, so steady contact deals one point
					// every other frame.
					if (GameManager.collides(this.shieldBullet, bossSprite)) {						
						if (bossHitArmed) {
							if (bossLives > 0) {
								--bossLives;
								switch (flow.mapIndex) {
								case 0:	
									// lives are decremented first, e.g. max 5 and 5 lives becomes
									// 4 and picks action 3; action 2 is picked only when lives
									// were above max before the hit.
									if (bossLives < bossMaxLives) {
										bossSprite.setAction(3);
										bossSprite.setFrameIndex(0);
									} else {																			
										bossSprite.setAction(2);
										bossSprite.setFrameIndex(0);
									}
									break;
								}									
							}
							bossHitArmed = false;
						} else {
							bossHitArmed = true;
						}
					} else {	
						bossHitArmed = true;
					}
				}

			
			
					
			for (int i = 0; i < tileSprites.length; i++) {
				if (lockedTarget != -1) {

					// Hides the stored monster; with no target stored nothing changes.
					itemSprites[lockedTarget].setVisible(false);
				}
			}
			break;
		case 3: 
			
			for (int i = 0; i < 8; i++) {
				// 子弹移动
				if (this.spreadBullets[i].getAction() != 1) {
					// Velocity follows index: 0 right, then counter-clockwise in 45-degree steps
					// at 15 pixels per axis, reset each frame until the bullet has hit something.
					switch (i) {
					case 0:
						bulletDx[0] = 15;
						bulletDy[0] = 0;
						break;
					case 1:
						bulletDx[1] = 15;
						bulletDy[1] = -15;
						break;
					case 2:
						bulletDx[2] = 0;
						bulletDy[2] = -15;
						break;
					case 3:
						bulletDx[3] = -15;
						bulletDy[3] = -15;
						break;
					case 4:
						bulletDx[4] = -15;
						bulletDy[4] = 0;
						break;
					case 5:
						bulletDx[5] = -15;
						bulletDy[5] = 15;
						break;
					case 6:
						bulletDx[6] = 0;
						bulletDy[6] = 15;
						break;
					case 7:
						bulletDx[7] = 15;
						bulletDy[7] = 15;
						break;
					}
				}

				for (int j = 0; j < itemSprites.length; j++) {

					// 子弹击中怪物
					if (itemSprites[j] != null && this.itemTypes[j] == 2) {

						if (this.itemSprites[j].isVisible()
								&& itemSprites[j].getAction() == 0) {

							// A hit stops the bullet at the monster centre, starts both death
							// animations, and makes the bullet ride the scroll.
							if (this.spreadBullets[i].getAction() == 0) {
								if (GameManager.collides(this.spreadBullets[i], this.itemSprites[j])) {
									this.spreadBullets[i].setAction(1);
									this.spreadBullets[i].setFrameIndex(0);
									itemSprites[j].setAction(1);
									itemSprites[j].setFrameIndex(0);
									spreadBullets[i].setPosition(itemSprites[j]
											.getX(),
											itemSprites[j].getY() - itemSprites[j].getHeight() / 2 + spreadBullets[i].getHeight() / 2);
									bulletDx[i] = 0;
									bulletDy[i] = game.scrollSpeed;
								}
							}
						}
					}

					// 玩家的子弹碰撞boss判定
					if (bossSprite != null) {						
						// Spread hits on the boss use the same armed toggle and map 0 action
						// choice as shield mode.
						if (this.spreadBullets[i].getAction() == 0) {
							if (GameManager.collides(this.spreadBullets[i], bossSprite)) {
								this.spreadBullets[i].setAction(1);
								spreadBullets[i].setPosition(
										bossSprite.getX(),
										bossSprite.getY() - bossSprite.getHeight() / 2 + spreadBullets[i].getHeight() / 2);
								bulletDx[i] = 0;
								bulletDy[i] = game.scrollSpeed;

								// boss扣血
								if (bossHitArmed) {
									// Lives never go below 0; defeat itself is detected in update.
									if (bossLives > 0) {
										--bossLives;
										switch (flow.mapIndex) {
										case 0:	
											if (bossLives < bossMaxLives) {
												bossSprite.setAction(3);
												bossSprite.setFrameIndex(0);
											} else {																			
												bossSprite.setAction(2);
												bossSprite.setFrameIndex(0);
											}
											break;
										}									
									}
									bossHitArmed = false;
								} else {
									bossHitArmed = true;
								}
							} else {	
								bossHitArmed = true;
							}
						}
					}
				}

					// Bullets outside the screen width or the visible band are hidden.
					if (this.spreadBullets[i].getX() < 0
							|| this.spreadBullets[i].getX() > 0
							+ GameCanvas.screenWidth
							|| this.spreadBullets[i].getY() < game.scrollY
							|| this.spreadBullets[i].getY() > game.scrollY
							+ GameCanvas.screenHeight) {
						this.spreadBullets[i].setVisible(false);
					}


					// 碰撞后播放爆炸动画循环播放一次
					if (this.spreadBullets[i].getAction() == 1) {
						// The impact action plays once and then hides the bullet; in-flight
						// bullets loop their animation.
						if (spreadBullets[i].getFrameIndex() == spreadBullets[i].getFrameCount() - 1) {
							spreadBullets[i].setVisible(false);
						} else {
							spreadBullets[i].nextFrame();
						}
					} else {
						spreadBullets[i].nextFrame();
					}
					// Moves after the hit test, so a bullet that just hit stays at the target and
					// then drifts with the scroll.
					spreadBullets[i].translate(bulletDx[i], bulletDy[i]);
				}

			if (!hasActiveBullets()) {
				fireReady = true;
				lockedTarget = -1;
			}

			break;
		}

		// 引导触发
		switch (exiting ? -1 : game.progress.mapIndex) {
		// During a boss exit no tutorial can start; mapIndex -1 matches no case.
		case 0:
			switch (game.progress.levelIndex) {
			case 0:
				if (GameManager.fullVersion == 0) {
					if (this.game.heroSprite.getAction() != 12
							&& this.game.heroSprite.getAction() != 8) {
						// Standing on tile 0 starts tutorial 0 with 4 pages; startTutorial ignores
						// calls for a tutorial already seen or while another is running.
						if (this.game.player.platformIndex == 0) {
							this.startTutorial(0, 0, 4);
							this.game.leftPortrait = game.huliHeadImage;
							this.game.rightPortrait = game.huliHeadImage;

						}

						if (this.game.player.platformIndex != -1) {
							// Within 3 pixels of either platform edge, e.g. width 60 at x 100
							// means hero x below 73 or above 127, starts tutorial 1.
							boolean horizontalFarLeft = this.tileSprites[this.game.player.platformIndex]
									.getX() - this.game.heroSprite.getX() > this.tileSprites[this.game.player.platformIndex]
									.getWidth() / 2 - 3;
							boolean horizontalFarRight = this.game.heroSprite.getX()
									- this.tileSprites[this.game.player.platformIndex].getX() > this.tileSprites[this.game.player.platformIndex]
											.getWidth() / 2 - 3;

							if (horizontalFarLeft || horizontalFarRight) {
								this.startTutorial(1, 1, 1);
								this.game.leftPortrait = game.huliHeadImage;
								this.game.rightPortrait = game.huliHeadImage;
							}
						}
					}
				}

				break;
			case 1:			
				if (GameManager.fullVersion == 0) {
					if (this.game.heroSprite.getAction() != 12
							&& this.game.heroSprite.getAction() != 8) {
						// Level 1 on map 0: reaching the last platform starts tutorial 0.
						if (this.game.player.platformIndex == tileCount - 1) {
							this.startTutorial(0, 0, 1);
							this.game.leftPortrait = game.huliHeadImage;
							this.game.rightPortrait = game.huliHeadImage;

						}



						// Tutorial 3 starts when any monster is more than 40 pixels below the view
						// top while the player stands on a platform.
						if(!flow.tutorialSeen[flow.mapIndex][flow.levelIndex][3]) {
							for (int i = 0; i < tileCount; i++) {
								if(this.itemTypes[i] == 2) {
									// Monster items always have a sprite, since loadLevel builds
									// one for every item type 2.
									int monsterY = this.itemSprites[i].getY() - this.game.scrollY;
									if (monsterY > 40 && this.game.player.platformIndex != -1) {
								
										this.startTutorial(3, 3, 1);
										this.game.leftPortrait = game.huliHeadImage;
										this.game.rightPortrait = game.huliHeadImage;
										break;
									}
								}

							}
						}
	


						if(!flow.tutorialSeen[flow.mapIndex][flow.levelIndex][4]) {
							// Tutorial 4 starts once hearts drop below 3 and no heart change is in
							// progress.
							if (flow.hearts < 3 && !this.game.player.heartChanging) {

								if (this.game.player.platformIndex != -1) {
								
									this.startTutorial(4, 4, 1);
									this.game.leftPortrait = game.huliHeadImage;
									this.game.rightPortrait = game.huliHeadImage;
								}
							}
						}

						// Tutorial 5 starts when goods are more than 30 pixels below the view top.
						if(!flow.tutorialSeen[flow.mapIndex][flow.levelIndex][5]) {
							for (int i = 0; i < tileCount; i++) {
								if (this.itemTypes[i] == 4) {
									int goodsY = this.itemSprites[i].getY() - this.game.scrollY;
									if (goodsY > 30 && this.game.player.platformIndex != -1) {
								
										this.startTutorial(5, 5, 1);
										this.game.leftPortrait = game.huliHeadImage;
										this.game.rightPortrait = game.huliHeadImage;
										break;
									}

								}
							}
						}
					}
					
						// Tutorial 6 starts on the first non-straight attack mode and is checked
						// even during hero actions 8 and 12.
						if(!flow.tutorialSeen[flow.mapIndex][flow.levelIndex][6]) {
							if (attackMode != 0) {								
								
								this.startTutorial(6, 6, 1);
								this.game.leftPortrait = game.huliHeadImage;
								this.game.rightPortrait = game.huliHeadImage;
							}
						}
				
				}
				
				break;
			case 2:
			
				if (this.game.heroSprite.getAction() != 12
						&& this.game.heroSprite.getAction() != 8) {

					// Level 2 on map 0: tutorial 0 starts when a wing is more than 30 pixels into
					// the view.
					if(!flow.tutorialSeen[flow.mapIndex][flow.levelIndex][0]) {
						for (int i = 0; i < tileCount; i++) {
							if (this.itemTypes[i] == 3) {
								int wingY = itemSprites[i].getY() - this.game.scrollY;
								if (wingY > 30 && this.game.player.platformIndex != -1) {
								
									this.startTutorial(0, 0, 1);
									this.game.leftPortrait = game.huliHeadImage;
									this.game.rightPortrait = game.huliHeadImage;
									break;
								}

							}
						}
					}	
				}

				if (this.game.heroSprite.getAction() != 8) {
					// Tutorial 1 waits for wing flight, so only hero action 8 blocks it.
					if(!flow.tutorialSeen[flow.mapIndex][flow.levelIndex][1]) {
						if (this.game.player.flying) {

							this.startTutorial(1, 1, 1);
							this.game.leftPortrait = game.huliHeadImage;
							this.game.rightPortrait = game.huliHeadImage;
						}
					}	
				}
			
			
				break;
			case 3:			
				if (GameManager.fullVersion == 0) {
					// The boss dialogue needs the player on the last platform with the world
					// already frozen.
					if (this.game.player.platformIndex == tileCount - 1 && this.transitioning) {
						// If the boss dialogue was seen the boss activates at once; otherwise
						// dialog 2 with 3 pages runs first.
						if(flow.tutorialSeen[flow.mapIndex][flow.levelIndex][3]) {
							bossActive = true;
						} else {
							this.startTutorial(3, 2, 3);	
							this.game.leftPortrait = game.heroHeadImage;
							this.game.rightPortrait = game.bossHeadSpringImage; 
						}
					}
				}
				break;
			}
			break;
		case 1:

			if (this.game.heroSprite.getAction() != 12
					&& this.game.heroSprite.getAction() != 8) {
				switch (flow.levelIndex) {
				case 0:			
					if (GameManager.fullVersion == 0) {
						if (this.game.player.platformIndex == tileCount - 1) {
							this.startTutorial(0, 0, 3);
							this.game.leftPortrait = game.heroHeadImage;
							this.game.rightPortrait = game.huliHeadImage;
						}
					}
					break;
				case 1:
					break;
				case 2:
					if (GameManager.fullVersion == 0) {
						if (this.game.player.platformIndex == tileCount - 1) {
							this.startTutorial(0, 0, 6);
							this.game.leftPortrait = game.heroHeadImage;
							this.game.rightPortrait = game.huliHeadImage;

						}
					}
					break;
				case 3:
					if (GameManager.fullVersion == 0) {
						if (this.game.player.platformIndex == 0 && this.transitioning) {
							if (flow.tutorialSeen[flow.mapIndex][flow.levelIndex][3])
								bossActive = true;
							// The tutorial call does nothing when the dialogue was seen, so a
							// later level visit activates the boss without talking.
							this.startTutorial(3, 0, 4);
							this.game.leftPortrait = game.heroHeadImage;
							this.game.rightPortrait = game.bossHeadSummerImage;
						}
					}
					break;
				}
			}
			break;
		case 2:
			if (this.game.heroSprite.getAction() != 12
					&& this.game.heroSprite.getAction() != 8) {
				switch (flow.levelIndex) {
				case 0:
					if (GameManager.fullVersion == 0) {
						if (this.game.player.platformIndex == 0) {
							this.startTutorial(0, 0, 4);
							this.game.leftPortrait = game.heroHeadImage;
							this.game.rightPortrait = game.huliHeadImage;
						}
					}
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					if (GameManager.fullVersion == 0) {
						if (this.game.player.platformIndex == tileCount - 1 && this.transitioning) {

							if (flow.tutorialSeen[flow.mapIndex][flow.levelIndex][3])
								bossActive = true;
							this.startTutorial(3, 0, 4);
							this.game.leftPortrait = game.heroHeadImage;
							this.game.rightPortrait = game.bossHeadAutumnImage;

						}
					}
					break;
				}
			}
			break;
		case 3:
			if (this.game.heroSprite.getAction() != 12
					&& this.game.heroSprite.getAction() != 8) {
				switch (flow.levelIndex) {
				case 0:
					if (GameManager.fullVersion == 0) {
						if (this.game.player.platformIndex == tileCount - 1) {
							this.startTutorial(0, 0, 2);
							this.game.leftPortrait = game.heroHeadImage;
							this.game.rightPortrait = game.huliHeadImage;

						}
						// Tutorial 1 follows tutorial 0 once the player has left the last platform
						// for another.
						if (this.flow.tutorialSeen[flow.mapIndex][flow.levelIndex][0] && this.game.player.platformIndex != tileCount - 1) {
							if (this.game.player.platformIndex != -1) {
								this.startTutorial(1, 1, 2);
								this.game.leftPortrait = game.heroHeadImage;
								this.game.rightPortrait = game.huliHeadImage;
							}
						}
					}
					break;
				case 1:
					break;
				case 2:						
					break;
				case 3:
					if (GameManager.fullVersion == 0) {
						if (this.game.player.platformIndex == tileCount - 1 && this.transitioning) {
							if (flow.tutorialSeen[flow.mapIndex][flow.levelIndex][3])
								bossActive = true;
							this.startTutorial(3, 0, 4);
							this.game.leftPortrait = game.heroHeadImage;
							this.game.rightPortrait = game.bossHeadWinterImage;
						}
					}
					break;
				}
			}
			break;

		}

		// While a tutorial runs and is not yet marked seen, draws the dialogue panel each frame.
		if (GameManager.fullVersion == 0) {
			if (!this.idle) {
				// tutorialId indexes the same seen flags startTutorial checks.
				if (!flow.tutorialSeen[flow.mapIndex][flow.levelIndex][tutorialId]) {
					// Even pages use panel 1 and odd pages panel 3.
					if (flow.pageIndex % 2 == 0) {
						flow.drawPanel(1);
					} else {
						flow.drawPanel(3);
					}
					// Portraits and text appear only once stepCount exceeds 2; stepCount is not
					// advanced in this class.
					if (this.stepCount > 2) {
						this.game.drawDialog(game.leftPortrait, this.game.rightPortrait);
					}
				}

			}
		}
	}
	

	/**
	 * Starts a tutorial by id only if unseen and none is running: it records the id, loads dialog
	 * pages, freezes the world and the player, and sets phase 2. A hero in wing flight (action 12)
	 * keeps flight state and only stops moving; any other hero is reset.
	 */
	private void startTutorial(int tutorial, int dialog, int pageCount) {
		// Seen flags are per map, per level, per tutorial id, so the same id shows again on
		// another level.
		if (!flow.tutorialSeen[flow.mapIndex][flow.levelIndex][tutorial]) {
			if (this.idle) {

				tutorialId = tutorial;
				idle = false;
				flow.loadLevelPages(dialog, pageCount);
				// Freezing here stops platform logic in update until other code clears
				// transitioning.
				transitioning = true;
				this.game.player.frozen = true;
				// Flight action 12 is preserved so wing flight can resume after the dialogue.
				if (this.game.heroSprite.getAction() != 12) {
					this.game.player.reset();
				} else {
					game.player.velX = 0;
					game.player.velY = 0;
				}
				phase = 2;

			}

		}


	}

}
