/*
 * Runs one player-controlled craft: its movement and scrolling, four budget-paid move skills,
 * shooting with an overheat gauge, timed power-ups, selectable turret modes, damage marks and its
 * on-screen drawing. setUp builds or reuses the instance from the static tables filled by
 * loadLevels and loadUpgrades, and updateLayout must follow to size it and register it with
 * GameState. Each frame, update or updateLogic runs the current skill state machine (or free
 * physics), the fire and cooldown logic, tickTimers and updateTurrets, and paint, drawDamage and
 * drawStatusIcons render the result. Timers lose 30 per call, and positions are world units equal
 * to 1/32 pixel, converted with <<10 /32 and back with <<5 >>10.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Camera extends Entity {

	/**
	 * Rows are indexed by level: column 0 is the progress needed to reach that level, column 2 the
	 * typeId used for Shape attributes and column 3 the maximum skill budget.
	 */
	public static int[][] levelTable = null;
	/**
	 * Rows are indexed by upgrade slot: column 0 names the upgrade for messages, column 2 is the
	 * percent gained per level, column 3 the highest level and column 4 the first level at which
	 * the slot is available.
	 */
	public static int[][] upgradeTable = null;

	public static final int SKILL_LEFT = 0;
	public static final int SKILL_RIGHT = 1;
	public static final int SKILL_CENTER = 2;
	public static final int SKILL_BURST = 3;

	/**
	 * Bit of the inherited flags checked by update and isInvulnerable; update clears it once the
	 * craft has stopped moving.
	 */
	private static final int INVULNERABLE = 256;

	/**
	 * Ids passed to ScriptRunner.releaseWait to wake scripts waiting on these events.
	 */
	private static final int AE_ARRIVED = 7;
	private static final int AE_WAIT_COLLIDE = 100;
	private static final int AE_TOUCH_BUTTON = 102;
	private static final int AE_WAIT_STOP_MOVING = 104;
	private static final int AE_MOVE = 200;
	private static final int AE_LEFT_SKILL_DONE = 201;
	private static final int AE_RIGHT_SKILL_DONE = 202;
	private static final int AE_CENTER_SKILL_DONE = 203;
	private static final int AE_BURST_SKILL_DONE = 204;
	private static final int AE_FIRE = 205;
	private static final int AE_SLOT_CHANGED = 206;
	private static final int AE_SHOOT = 208;

	
	private int typeId;
	int health;

	private int markCount;
	private int[] markPositions;
	private int placedMarkCount;

	public boolean frozen;

	private int variant;
	/**
	 * -1 when idle and free to move, otherwise one of the SKILL_ constants; substate is the step
	 * inside that skill.
	 */
	private int state;
	private int substate;
	private int stepTimer;
	private int attackTimer;
	private int reloadTimer;
	private int shotCooldown;
	private boolean pendingAttack;
	/**
	 * Bit mask checked by hasStatus: 1 allows moving, 2/4/8/16 the four skills, 32 queued attacks,
	 * 64 slot switching, 256 beginAttack; -1 turns on everything.
	 */
	private int statusFlags;
	/**
	 * Heat from firing, from 0 up to 1000; reaching maxGauge sets overheated, which blocks firing
	 * until decayGauge brings it back to 0.
	 */
	private int gauge = 0;
	private int maxGauge;
	/**
	 * Points spent by skills (see computeCost) and refilled by one every 500 while idle, up to
	 * getMaxBudget.
	 */
	private int budget;
	private int budgetTickTimer;
	public int score = 0;
	public int flashTimer = 0;
	private boolean overheated;
	
	public boolean arrived;

	private int burstCount;
	private int animFrame;
	
	private int iconId;
	private int iconVariant;
	/**
	 * Popups kept sorted by slot ascending; addChild keeps the order and findSlot depends on it.
	 */
	private Vector children;
	private Popup carried;

	private int novaTimer;
	private int novaCounter;

	private int multiplierTimer;
	private int multiplier;
	
	private int auraTimer;
	private int auraSpriteId;
	private int auraFrame;
	private int auraFrameTimer;

	private int ringsTimer;
	private int ringsPhaseTimer;
	private int ringRadius;
	private int healTimer;
	private boolean ringsActive;
	private boolean disabled;
	
	public int unlockedBits;
	private int angleVelocity;
	
	public int selectedSlot;
	private int turretTimer;
	private boolean active;
	private int volleyCount;
	private int rainTimer;
	
	/**
	 * Three orbiting effects spawned by turret slot 2; turretAngles holds each one's current angle
	 * in degrees.
	 */
	private Effect[] turrets;
	private int[] turretAngles;
	private int recoverTimer;
	
	public int level;
	public int randomSeed;
	private int baseReload;

	public boolean leveledUp;

	public int progress;
	
	/**
	 * Current level of each upgrade slot, sized to upgradeTable.length when setUp creates a new
	 * instance.
	 */
	public int[] upgradeLevels;

	/**
	 * Reads a signed count byte and then six bytes per row: a short, a byte plus a short forming
	 * one value, a byte and a short. The count is a signed byte, so at most 127 rows can be
	 * described.
	 */
	public static void loadLevels(DataInputStream dis) throws IOException {
		int count = dis.readByte();
		levelTable = new int[count][4];
		for (int i = 0; i < count; i++) {
			levelTable[i][0] = dis.readShort();
			// 24-bit value stored as a high byte followed by a low short
			int high = dis.readByte();
			// The low short is masked to 16 bits and the byte fills the upper bits with its sign,
			// e.g. high 1 and short 2 give 65538, and a negative high byte gives a negative value.
			levelTable[i][1] = (dis.readShort() & 0xffff) | ((high << 16) & ~0xffff);
			levelTable[i][2] = dis.readByte();
			levelTable[i][3] = dis.readShort();
		}
	}

	/**
	 * Same layout idea as loadLevels: per row a 24-bit value built from a byte and a short, then
	 * four single bytes for columns 1 to 4.
	 */
	public static void loadUpgrades(DataInputStream dis) throws IOException {
		int count = dis.readByte();
		upgradeTable = new int[count][5];
		for (int i = 0; i < count; i++) {
			int high = dis.readByte();
			upgradeTable[i][0] = (dis.readShort() & 0xffff) | ((high << 16) & ~0xffff);
			upgradeTable[i][1] = dis.readByte();
			upgradeTable[i][2] = dis.readByte();
			upgradeTable[i][3] = dis.readByte();
			upgradeTable[i][4] = dis.readByte();
		}
	}
	
	/**
	 * Lighter per-frame step than updateLogic: it runs the skill or physics step and firing but not
	 * queued attacks, budget refill or gauge decay, and it additionally handles the INVULNERABLE
	 * flag.
	 */
	public final void update() {
		
		// The flash counter freezes while inherited flag 0x200 is set.
		if (flashTimer > 0 && (flags & 0x200) == 0) {
			flashTimer--;
		}
		
		boolean isLocked = false;

		// Level types 8 and 10 are treated as locked: here they only add the trailing effect
		// below.
		int levelType = GameState.level.getType();
		if (levelType == 8 || levelType == 10) {
			isLocked = true;
		}
		switch (state) {
			case SKILL_LEFT:	updateLeftSkill();		break;
			case SKILL_RIGHT:	updateRightSkill();		break;
			case SKILL_CENTER:	updateCenterSkill();	break;
			case SKILL_BURST:	updateBurstSkill();		break;
			default:			updatePhysics();	break;
		}

		
		if (attackTimer > 0)
			attackTimer -= 30;

		// A positive reloadTimer means a burst is in progress, so each call lets fireBurst try
		// another volley.
		if (reloadTimer > 0)
			fireBurst();
		else
		if (AdMidlet.isPlaying(15) == 0)
			AdMidlet.startPlaying(15);
		

		// Once movement has stopped the flag is dropped, the craft is parked at posX -5120 (160
		// pixels left of x zero) and any script waiting on AE_WAIT_COLLIDE resumes.
		if (!isOnScreen() && (flags & INVULNERABLE) == INVULNERABLE) {
			flags -= INVULNERABLE;
			moveLimit = 0;
			posX = -5120;
			ScriptRunner.releaseWait(AE_WAIT_COLLIDE, this);
		}
		
		if (visible) {
			updateCollision(true);
		}


		// Below half health, or while locked, an effect from type attribute 106 is spawned every
		// frame with a random value between 160 and 200.
		if (isLocked || getHealthPercent() < 50) {
			int smokeId = Shape.getAttribute(typeId, 106);
			int smokeAngle = AdMidlet.randomRange(160, 200);
			Effect.spawn(posX, posY, smokeId, null, smokeAngle, 1, 0, 90, depth - 1, this, false, null);
		}

		// A finished one-shot animation (a move or skill clip) falls back to the looping default.
		if (animation != null && animation.isFinished()) {
			animation = defaultAnimation;
		}

		tickTimers();
		updateTurrets();
	}
	
	/**
	 * Main per-frame step: skill or physics, firing with gauge decay, queued attacks with their
	 * cooldown, budget refill, timers and turrets. Calls made while the player is in state 8 or 10
	 * skip firing and gauge decay.
	 */
	public final void updateLogic() {
		
		// On screen 13 a destroyed craft is hidden and its power-up timers are cleared and the level
		// ends lost.
		if (GameState.state == 13) {
			if (health <= 0) {
				visible = false;
				reloadTimer = 0;
				resetTimers();
				GameState.endLevel(false);
			}
		}
		
		if (flashTimer > 0 && (flags & 0x200) == 0) {
			flashTimer--;
		}
		
		switch (state) {
			case SKILL_LEFT:	updateLeftSkill();		break;
			case SKILL_RIGHT:	updateRightSkill();		break;
			case SKILL_CENTER:	updateCenterSkill();	break;
			case SKILL_BURST:	updateBurstSkill();		break;
			default:			updatePhysics();		break;
		}

		boolean canAttack = true;
		boolean isLocked = false;

		int levelType = GameState.level.getType();
		if (levelType == 8 || levelType == 10) {
			canAttack = false;
			isLocked = true;
		}

		if (canAttack) {
			if (attackTimer > 0)
				attackTimer -= 30;

			if (reloadTimer > 0)
				fireBurst();
			else {
				if (AdMidlet.isPlaying(15) == 0)
					AdMidlet.startPlaying(15);
				// Heat only cools while no burst is running.
				decayGauge();
			}
		}

		// Turret slot 4 drains the cooldown at 52 instead of 30 per call, so the 1500 cooldown
		// lasts 29 calls instead of 50, and it reports active while the cooldown is running.
		int timerDecay = 30;
		if (this.selectedSlot == 4) {
			timerDecay += 22;
			if (shotCooldown > 0)
				active = true;
			else
				active = false;
		}
		shotCooldown -= timerDecay;
		// pendingAttack is cleared below on every call, so queueAttack must be called each frame;
		// the shot goes off on the first frame the cooldown has run out.
		if (pendingAttack && shotCooldown <= 0) {

			int resId;
			// The effect resource follows the player state: states 6 and 7 use their own entries,
			// anything else the entry for state 5.
			switch (GameState.level.getType()) {
				case 5:		resId = GameState.constants[3];		break;
				case 6:		resId = GameState.constants[4];		break;
				case 7:		resId = GameState.constants[5];		break;
				default:	resId = GameState.constants[3];		break;
			}	
			
			if (frozen) {
				ScriptRunner.releaseWait(AE_FIRE, null);
			}
			Effect.spawn(posX, posY, resId, null, 180, 1, 0, -1, 10, this, false, null);
			AdMidlet.playSound(25);
			shotCooldown = 1500;
		}
		pendingAttack = false;

		if (visible) {
			updateCollision(false);
		}

		if (isLocked || getHealthPercent() < 50) {
			
			int smokeId = Shape.getAttribute(typeId, 106);
			int smokeAngle = AdMidlet.randomRange(160, 200);
			Effect.spawn(posX, posY, smokeId, null, smokeAngle, 1, 0, 90, depth - 1, this, false, null);
		}

		// While idle, budgetTickTimer starts at 500 and drops 30 per call, so one point is
		// refilled every 17 calls until the level maximum.
		if (state == -1 && budget < getMaxBudget()) {
			budgetTickTimer -= 30;
			if (budgetTickTimer <= 0) {
				budgetTickTimer = 500;
				budget++;
			}
		}

		tickTimers();
		updateTurrets();
	
		if (animation != null && animation.isFinished()) {
			animation = defaultAnimation;
		}
		
	}

	

	/**
	 * Applies damage unless the aura power-up is running, adds at most one damage mark per hit,
	 * and plays hit feedback for enemies and powered shapes. Always returns true.
	 */
	protected final boolean onCollide(Entity other) {
		if (auraTimer <= 0) {
			health -= calcDamage(other.damage, other);
		}
		
		// one more damage mark for every 10% of health lost below 90%
		int marks = markCount + placedMarkCount;
		// Example: at 65% health needed is (90-65)/10 = 2, so a mark is added if fewer than two
		// exist; at 90% or more none are needed.
		int needed = (90 - getHealthPercent()) / 10;
		if (needed > marks) {
			// While both kinds still have room a coin flip chooses a counted mark or a placed
			// mark; otherwise whichever kind still has room is added. Placed marks stop at 4,
			// matching the size of markPositions.
			if (markCount < AdMidlet.table[204 * 15 + 2] && placedMarkCount < 4) {
				if (AdMidlet.randomInt(2) == 0) {
					addMark();
				} else
					addPlacedMark();
			} else {
				if (markCount < AdMidlet.table[204 * 15 + 2])
					addMark();
				else
				if (placedMarkCount < 4)
					addPlacedMark();
			}
		}

		if (other instanceof Enemy || (other instanceof Shape && other.damage > 0)) {
			flashTimer = 10;
			AdMidlet.playSound(22);
			if (AdMidlet.isEnabled(AdMidlet.OPTION_VIBRATION)) {
				Display.getDisplay(GameState.midlet).vibrate(1000);
			}
		}
		// Effects get the collision reported back so they can react to hitting this craft.
		if (other instanceof Effect) {
			other.onCollide(this);
		}
		return true;
	}



	/**
	 * Damage without a source entity, so the slot 2 effect-type reduction in calcDamage never
	 * applies.
	 */
	public final void takeDamage(int amount) {
		health -= calcDamage(amount, null);
	}

	/**
	 * Forwards the touch to effects and wakes scripts waiting on AE_TOUCH_BUTTON; always returns
	 * true.
	 */
	protected final boolean onTouched(Entity other) {
		if (other instanceof Effect)
			other.onTouched(this);
		ScriptRunner.releaseWait(AE_TOUCH_BUTTON, this);
		return true;
	}

	/**
	 * Draws in order: status icon, rings, body, aura overlay and burst overlay, so later ones
	 * cover earlier ones.
	 */
	public final void paint(Graphics g) {
		updateDrawPos();
		int x, y;
		if (iconId >= 0) {
			
			// Variant -1 means the default icon, whose frame comes from GameState.getFrame and
			// is packed into bits 4 and up of the last argument; skills set explicit variants
			// instead.
			if (iconVariant == -1) {
				x = screenX + (depth >> 1);
				y = screenY + (depth >> 1);
				AdMidlet.drawSprite(g, x, y, iconId,
						0, GameState.getFrame(orientation, iconId) << 4);
			} else {
				x = screenX + (depth >> 1);
				y = screenY + (depth >> 1);
				AdMidlet.drawSprite(g, x, y, iconId,
						0, iconVariant);
			}
		}

		if (ringsActive) {

			// The clip is widened to the whole screen because rings reach far beyond the craft.
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

			int color = 0xDDDDFF;
			g.setColor(color);
			// Rings are skipped once their radius reaches the larger screen side; tickTimers grows
			// the radius and resets it when a new ring phase starts.
			if (ringRadius < Math.max(GameState.screenWidth, GameState.screenHeight)) {
				int r = ringRadius;
				// Three circles one pixel apart in radius, each drawn at x-1, x and x+1 to thicken
				// it, with the colour darkened by 0x222200 per circle.
				for (int i = 0; i < 3; i++) {
					g.setColor(color);
					g.drawArc(1 + screenX - r, screenY - r, r << 1, r << 1, 0, 360);

					g.drawArc(screenX - r, screenY - r, r << 1, r << 1, 0, 360);

					g.drawArc(-1 + screenX - r, screenY - r, r << 1, r << 1, 0, 360);
					color -= 0x222200;
					r--;
				}
			}
		}

		if (animation != null) {
			animation.draw(g, screenX, screenY);
		} else {
			AdMidlet.drawSprite(g, screenX, screenY, spriteId,
					variant, 0);
		}

		if (auraTimer > 0) {
			int resId = Effect.getAttribute(auraSpriteId, 2);
			x = screenX;
			y = screenY;
			AdMidlet.drawSprite(g, x, y, resId, 0, auraFrame);
		}

		// During the burst skill an overlay above the craft advances one frame every 20 game
		// frames and wraps at the column count of its image set, 117.
		if (state == SKILL_BURST) {
			if (GameState.frameCount % 20 == 0)
				animFrame++;
			if (animFrame >= AdMidlet.table[117 * 15 + 1]) {
				animFrame = 0;
			}
			
			x = screenX;
			y = screenY - (AdMidlet.table[spriteId * 15 + 5] >> 1);
			AdMidlet.drawSprite(g, x, y, 117, 0, animFrame);
		}
	}
	

	
	public static Camera newInstance() {
		return new Camera();
	}

	/**
	 * Passing null builds a new instance with fresh upgrades, seed and no selected slot; passing
	 * an existing one keeps its level, progress, upgrades and unlocks and resets everything else.
	 * loadLevels and loadUpgrades must have run first.
	 */
	public static Camera setUp(Camera instance) {

		if (instance == null) {
			instance = new Camera();
			instance.upgradeLevels = new int[upgradeTable.length];
			instance.randomSeed = AdMidlet.seed;
			instance.selectedSlot = -1;
		}

		// The level row decides which type's Shape attributes drive sprite, stats and animations.
		instance.typeId = levelTable[instance.level][2];
		
		instance.flashTimer = 0;
		instance.spriteId = Shape.getAttribute(instance.typeId, 0);
		instance.iconId = Shape.getAttribute(instance.typeId, 19);
		instance.iconVariant = -1;
		instance.variant = Shape.getAttribute(instance.typeId, 18);
		
		// Starts centred horizontally in the view: half the screen width converted to world units
		// (120 pixels become 3840) plus the scroll.
		instance.posX = ((GameState.screenWidth >> 1) << 10) / 32 + GameState.cameraX;
		// Uses the height field as it stands here; updateLayout recomputes height and this
		// position from the sprite.
		instance.posY = GameState.cameraY - instance.height;
		instance.depth = 50;
		instance.moveLimit = 0;
		instance.health = instance.computeMaxHealth();
		instance.damage = Shape.getAttribute(instance.typeId, 17);
		instance.targetFacing = 0;
		instance.orientation = 0;

		instance.defaultAnimation = AnimationLoader.load(Shape.getAttribute(instance.typeId, 100), instance.variant);
		instance.animation = instance.defaultAnimation;
		instance.overheated = false;
		
		instance.statusFlags = 0;
		instance.state = -1;
		instance.substate = -1;
		instance.stepTimer = 0;
		instance.attackTimer = 0;
		instance.shotCooldown = 0;
		instance.reloadTimer = 0;
		instance.pendingAttack = false;
		instance.flipped = false;
		instance.visible = true;
		instance.frozen = false;
		instance.children = new Vector(4);
		instance.carried = null;
		
		instance.arrived = false;
		// baseReload must be computed after typeId and upgradeLevels are set, since fireBurst
		// reads it for its firing pattern.
		instance.baseReload = instance.computeReload();
		instance.score = 0;
		instance.mode = 0;
		instance.target = null;
		instance.flags = 0;

		instance.budget = instance.getMaxBudget();
		instance.budgetTickTimer = 500;
		instance.gauge = 0;
		instance.maxGauge = 1000;		
	
		// resetTurrets also allocates the turret arrays on first use, which updateTurrets slot 2
		// relies on.
		instance.resetTimers();
		instance.resetTurrets();
		instance.resetMarks();
		
		GameState.setTurretType(instance.typeId);
		AdMidlet.requestImages(91, 1);		
		AdMidlet.requestImages(121, 1);
	
		// getShotEffect returns the projectile resource, which grows by one per level of
		// upgrade 3, so every resource up to the highest level is preloaded.
		int resId = instance.getShotEffect();
		Effect.preload(resId);
		
		int count = upgradeTable[3][3];
		for (int i = 1; i <= count; i++) {
			Effect.preload(resId + i);
		}

		AdMidlet.requestImages(116, 1);		
		AdMidlet.requestImages(76, 1);		
		AdMidlet.requestImages(117, 1);		
		Effect.preload(GameState.constants[26]);
		Effect.preload(GameState.constants[24]);
		Effect.preload(GameState.constants[25]);
	
		return instance;
	}

	
	/**
	 * Sizes the craft from the sprite's table entries (pixels to world units) and puts its top at
	 * the view's top edge less its height. Game modes 2 and 3 max out upgrade 2, and mode 3 also
	 * unlocks all six turret slots.
	 */
	public final void updateLayout() {
		width = (AdMidlet.table[spriteId * 15 + 4] << 10) / 32;
		height = (AdMidlet.table[spriteId * 15 + 5] << 10) / 32;
		posY = GameState.cameraY - height;
		if (GameState.gameMode == 2) {
			upgradeLevels[2] = upgradeTable[2][3];
		}
		if (GameState.gameMode == 3) {
			upgradeLevels[2] = upgradeTable[2][3];
			this.setUnlock(0);
			this.setUnlock(1);
			this.setUnlock(2);
			this.setUnlock(3);
			this.setUnlock(4);
			this.setUnlock(5);
		}
		GameState.registerCamera(this);
	}
	
	private Camera() {
	}
	
	/**
	 * Entering a moving mode with no speed set takes the type's speed attribute; mode 2 also
	 * clears the lock offsets. updatePhysics carries the movement out.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		if (moveLimit == 0 && this.mode > 0) {
			moveLimit = Shape.getAttribute(typeId, 5);
		}
		if (this.mode == 2) {
			targetFacing = 0;
			orientation = 0;
		}
	}
	
	
	public final void setSpeed(int amount) {
		this.moveLimit = amount;
	}
	
	
	/**
	 * Script commands: 0 sets health to value percent of maximum (50 of 200 gives 100), 1 sets the
	 * movement speed, 4 enables every status bit, 8 sets budget to value percent of the level
	 * maximum; other codes do nothing.
	 */
	public final void setProperty(int action, int value) {
		switch (action) {

			case 0:
				health = computeMaxHealth() * value / 100;
				break;

			case 1:
				this.moveLimit = value;
				break;

			case 4:
				statusFlags = -1;
				break;

			case 5:
				break;

			case 8:
				budget = getMaxBudget() * value / 100;
				break;
		}
	}
	
	
	/**
	 * Raises one upgrade by a level unless it is already at its table maximum; returns whether it
	 * rose.
	 */
	public final boolean tryIncreaseLevel(int index) {

		int limit = upgradeTable[index][3];
		int level = upgradeLevels[index];
		if (level < limit) {
			upgradeLevels[index]++;
			return true;
		}
		return false;
	}
	

	/**
	 * Puts every upgrade at its maximum and recomputes baseReload, which depends on upgrade 1.
	 */
	public final void resetUpgrades() {
		for (int index = 0; index < upgradeLevels.length; index++) {
			upgradeLevels[index] = upgradeTable[index][3];
		}
		baseReload = computeReload();
	}
	
	/**
	 * Counts how many of upgrades 5, 3, 0 and 1 are below their limit and rolls a number below
	 * that count; the case number of the roll picks the upgrade. Each case raises it, shows a
	 * message of its name with " x " and the new level plus one, and starts a hint.
	 */
	public final void offerUpgrade() {

		int max = 0;

		if (upgradeLevels[5] < upgradeTable[5][3]) {
			max++;
		}

		if (upgradeLevels[3] < upgradeTable[3][3]) {
			max++;
		}

		if (upgradeLevels[0] < upgradeTable[0][3]) {
			max++;
		}
	
		if (upgradeLevels[1] < upgradeTable[1][3]) {
			max++;
		}
		
		if (max > 0) {
			int choice = AdMidlet.randomInt(max);
			switch (choice) {
			
				case 3:
					tryIncreaseLevel(1);
					baseReload = computeReload();
					String msg = new StringBuffer().append(AdMidlet.getString(upgradeTable[1][0])).append(" x ").append(upgradeLevels[1] + 1).toString();
					GameState.pendingMessage = AdMidlet.formatLine(msg, GameState.fonts[3], GameState.screenWidth - 30, null);
					GameState.showHint(-1, 0, 2500);
					AdMidlet.showText(msg, 6, GameState.screenWidth - 30, -1, 3, 164);
					break;
	
				case 2:

					// Current health rises by the gain in maximum health, e.g. a maximum moving
					// from 200 to 220 adds 20.
					int prevHP = computeMaxHealth();
					tryIncreaseLevel(0);
					health += computeMaxHealth() - prevHP;
					msg = new StringBuffer().append(AdMidlet.getString(upgradeTable[0][0])).append(" x ").append(upgradeLevels[0] + 1).toString();
					GameState.pendingMessage = AdMidlet.formatLine(msg, GameState.fonts[3], GameState.screenWidth - 30, null);
					GameState.showHint(-1, 0, 2500);
					AdMidlet.showText(msg, 6, GameState.screenWidth - 30, -1, 3, 164);
					break;
	
				case 1:
					tryIncreaseLevel(3);
					msg = new StringBuffer().append(AdMidlet.getString(upgradeTable[3][0])).append(" x ").append(upgradeLevels[3] + 1).toString();
					GameState.pendingMessage = AdMidlet.formatLine(msg, GameState.fonts[3], GameState.screenWidth - 30, null);
					GameState.showHint(-1, 0, 2500);
					AdMidlet.showText(msg, 6, GameState.screenWidth - 30, -1, 3, 164);
					break;
	
				case 0:
					tryIncreaseLevel(5);
					msg = new StringBuffer().append(AdMidlet.getString(upgradeTable[5][0])).append(" x ").append(upgradeLevels[5] + 1).toString();
					GameState.pendingMessage = AdMidlet.formatLine(msg, GameState.fonts[3], GameState.screenWidth - 30, null);
					GameState.showHint(-1, 0, 2500);
					AdMidlet.showText(msg, 6, GameState.screenWidth - 30, -1, 3, 164);
					break;
			}
		}
	}
	
	
	
	/**
	 * Adds the current score to progress and moves up levels whose threshold it has passed.
	 * Example with thresholds 0, 100, 250 and progress 260: game mode 1 climbs one level per call
	 * and sets leveledUp, other modes jump straight to level 2.
	 */
	public final void progressLevel() {
		progress += score;
		leveledUp = false;
		if (GameState.gameMode == 1) {
			if (level + 1 < levelTable.length && levelTable[level + 1][0] <= progress) {
				leveledUp = true;
				level++;
			}
		} else {
			while (level + 1 < levelTable.length && levelTable[level + 1][0] <= progress) {
				level++;
			}
		}
		GameState.updateLevel();
	}


	/**
	 * Bit 1 (movement) is always set together with the requested bits.
	 */
	public final void setAttribute(int mask) {
		statusFlags |= 1;
		statusFlags |= mask;
	}
	
	public final void clearFlags() {
		statusFlags = 0;
	}
	
	
	public final void resetReload() {
		reloadTimer = 0;
	}

	/**
	 * Starts a burst lasting type attribute 3 volleys, only with status 256 and while the gauge is
	 * below maximum and not overheated.
	 */
	public final void beginAttack() {
		if (hasStatus(256)) {
			if (gauge < maxGauge && !overheated) {
				reloadTimer = Shape.getAttribute(typeId, 3);
			}
		}
	}
	
	public final void queueAttack() {
		if (hasStatus(32)) {
			pendingAttack = true;
		}
	}
	
	/**
	 * In the left skill the step gains 100 and no status or state check is made; otherwise it
	 * needs status 1, the idle state, and starts the left move animation.
	 */
	public final void moveLeft() {

		int move = Shape.getAttribute(typeId, 5);
		
		if (state == SKILL_LEFT) {
			move += 100;
		} else {
			if (!hasStatus(1) || state != -1) {
				return;
			}
			animation = AnimationLoader.load(Shape.getAttribute(typeId, 102), variant);
			if (frozen)
				ScriptRunner.releaseWait(AE_MOVE, null);
		}

		move = scaleWithUpgrade(move);

		// fixed-point position relative to the scroll, in screen pixels
		int screenPixels = (posX - GameState.cameraX) << 5 >> 10;
		
		// Right of screen centre the craft moves back toward the centre.
		if (screenPixels > GameState.screenWidth >> 1) {
			posX -= move;
			screenPixels = (posX - GameState.cameraX) << 5 >> 10;
			if (screenPixels < GameState.screenWidth >> 1) {
				int diff = (((GameState.screenWidth >> 1) - screenPixels) << 10) >> 5;
				posX += diff;
			}
			return;
		}

		posX -= move;
		// Left of centre the scroll stays put and the craft is stopped at half of the frame width
		// of image set 6 past the view's left edge, in world units.
		if (posX < GameState.cameraX + (((AdMidlet.table[6 * 15 + 4] >> 1) << 10) / 32)) {
			posX = GameState.cameraX + (((AdMidlet.table[6 * 15 + 4] >> 1) << 10) / 32);
		}
	}
	
	/**
	 * Mirror of moveLeft, with the right skill and the animation one past the left one.
	 */
	public final void moveRight() {

		int move = Shape.getAttribute(typeId, 5);
		
		if (state == SKILL_RIGHT) {
			move += 100;
		} else {
			if (!hasStatus(1) || state != -1) {
				return;
			}
			animation = AnimationLoader.load(Shape.getAttribute(typeId, 102) + 1, variant);
			if (frozen)
				ScriptRunner.releaseWait(AE_MOVE, null);
		}

		move = scaleWithUpgrade(move);

		int screenPixels = (posX - GameState.cameraX) << 5 >> 10;
		
		// Left of centre the craft moves toward the centre without scrolling.
		if (screenPixels < GameState.screenWidth >> 1) {
			posX += move;
			screenPixels = (posX - GameState.cameraX) << 5 >> 10;
			if (screenPixels > GameState.screenWidth >> 1) {
				int diff = ((screenPixels - (GameState.screenWidth >> 1)) << 10) >> 5;
				posX -= diff;
			}
			return;
		}

		// past the middle of the screen the view scrolls along
		GameState.cameraX += move;
		posX += move;
		
		int maxScroll = GameState.getMaxScrollX();
		
		// The right limit is the last scroll position plus the screen width less half of the frame
		// width of image set 6, so the craft stays on screen at the end of the level.
		int right = maxScroll + (((GameState.screenWidth - (AdMidlet.table[6 * 15 + 4] >> 1)) << 10) / 32);
		if (posX > right) {
			posX = right;
		}
		if (GameState.cameraX > maxScroll) {
			GameState.cameraX = maxScroll;
		}
	}
	
	/**
	 * Moves down by the scaled speed until the bottom limit, then snaps to it; the limit keeps the
	 * whole body plus a sixteenth of its height above the screen bottom.
	 */
	public final void moveDown() {
		if (!hasStatus(1) || state != -1) {
			return;
		}

		int bottom = GameState.cameraY + (((GameState.screenHeight) << 10) / 32) - height - (height >> 4);
		if (posY < bottom) {
			int move = Shape.getAttribute(typeId, 5);
			move = scaleWithUpgrade(move);
			posY += move;
		} else {
			posY = bottom;
		}
		if (frozen)
			ScriptRunner.releaseWait(AE_MOVE, null);
	}
	
	/**
	 * points is the distance from the craft to the screen bottom in pixels, so movement up stops
	 * once the craft is within the margin of the top.
	 */
	public final void moveUp() {
		if (!hasStatus(1) || state != -1) {
			return;
		}

		int top = GameState.screenHeight;
		int fromBottom = top - ((posY - GameState.cameraY) << 5 >> 10);
		int margin = AdMidlet.table[190 * 15 + 5] + (AdMidlet.table[6 * 15 + 5] >> 1);
		if (fromBottom < top - margin) {
			int move = Shape.getAttribute(typeId, 5);
			move = scaleWithUpgrade(move);
			posY -= move;
		}
		if (frozen)
			ScriptRunner.releaseWait(AE_MOVE, null);
	}
	
	
	
	/**
	 * Left dash: in the idle substate it needs status 2 and enough budget, pays the cost and
	 * starts the dash animation; then each call moves left until the animation's length has run
	 * down, updating the icon by percentage left.
	 */
	public final void updateLeftSkill() {

		if (state != -1 && state != SKILL_LEFT) {
			return;
		}

		switch (substate) {

			case -1:
				if (!hasStatus(2)) {
					return;
				}

				int price = computeCost(SKILL_LEFT);
				if (price > budget) {
					state = -1;
					substate = -1;
					return;
				}
				budget -= price;
				animation = AnimationLoader.load(Shape.getAttribute(typeId, 103), variant);
				state = SKILL_LEFT;
				substate = 0;
				stepTimer = animation.getLength();
				AdMidlet.playSound(28);
				break;

			case 0:
				int progress = (stepTimer * 100) / animation.getLength();
				// Example: with 65% left the icon shows variant 1, since only above 70, or from 11
				// to 50, do the other variants apply.
				if (progress > 70) {
					iconId = 91;
					iconVariant = 2;
				} else if (progress <= 50 && progress > 10) {
					iconId = 91;
					iconVariant = 0;
				} else {
					iconId = 91;
					iconVariant = 1;
				}
				moveLeft();
				stepTimer -= 30;
				if (stepTimer <= 0) {
					state = -1;
					substate = -1;
					iconId = Shape.getAttribute(typeId, 19);
					iconVariant = -1;
					// AE_LEFT_SKILL_DONE is only released when frozen is set, as with the
					// other skill-done events.
					if (frozen)
						ScriptRunner.releaseWait(AE_LEFT_SKILL_DONE, null);
				}
				break;
		}
	}
	
	/**
	 * Same flow as the left dash but needs status 4, moves right and uses the next animation; the
	 * icon variants 0 and 2 are swapped.
	 */
	public final void updateRightSkill() {

		if (state != -1 && state != SKILL_RIGHT) {
			return;
		}

		switch (substate) {

			case -1:
				if (!hasStatus(4)) {
					return;
				}
				int price = computeCost(SKILL_RIGHT);
				if (price > budget) {
					state = -1;
					substate = -1;
					return;
				}

				budget -= price;
				animation = AnimationLoader.load(Shape.getAttribute(typeId, 103) + 1, variant);
				state = SKILL_RIGHT;
				substate = 0;
				stepTimer = animation.getLength();
				AdMidlet.playSound(28);
				break;

			case 0:
				moveRight();
				int timerPercentage = (stepTimer * 100) / animation.getLength();
				if (timerPercentage > 70) {
					iconId = 91;
					iconVariant = 0;
				} else if (timerPercentage <= 50 && timerPercentage > 10) {
					iconId = 91;
					iconVariant = 2;
				} else {
					iconId = 91;
					iconVariant = 1;
				}
				stepTimer -= 30;
				if (stepTimer <= 0) {
					state = -1;
					substate = -1;
					iconId = Shape.getAttribute(typeId, 19);
					iconVariant = -1;
					if (frozen)
						ScriptRunner.releaseWait(AE_RIGHT_SKILL_DONE, null);
				}
				break;
		}
	}
	
	/**
	 * Three-phase move needing status 8: hidden and sinking then rising, then climbing while
	 * dragging the view up, then settling. reloadTimer is held at 0 in every phase so no bursts
	 * run.
	 */
	public final void updateCenterSkill() {

		if (state != -1 && state != SKILL_CENTER) {
			return;
		}

		switch (substate) {

			case -1:
				if (!hasStatus(8)) {
					return;
				}
				
				int price = computeCost(SKILL_CENTER);
				if (price > budget) {
					state = -1;
					substate = -1;
					return;
				}
				visible = false;
				budget -= price;
				animation = AnimationLoader.load(Shape.getAttribute(typeId, 104), variant);
				state = SKILL_CENTER;
				substate = 0;
				stepTimer = animation.getLength();
				reloadTimer = 0;
				// Children are alerted when the skill starts and all get state 3 when it ends.
				setChildrenAlert(true);
				AdMidlet.playSound(29);
				return;
	
			case 0:
				reloadTimer = 0;
				int timerPercentage = (stepTimer * 100) / animation.getLength();
				if (timerPercentage < 80 && timerPercentage > 30) {
					iconId = 121;
					iconVariant = 0;
				} else if (timerPercentage < 30) {
					iconId = Shape.getAttribute(typeId, 19);
					iconVariant = 64;
				}
				int scrollStep = Shape.getAttribute(typeId, 5);
				// In the first 30% of the phase the craft moves down by the scaled speed less 100,
				// in the last 30% up by the full scaled speed, and holds still in between.
				if (timerPercentage >= 70) {
					scrollStep -= 100;
					posY += scaleWithUpgrade(scrollStep);
				} else if (timerPercentage <= 30) {
					posY -= scaleWithUpgrade(scrollStep);
				}
				stepTimer -= 30;
				if (stepTimer <= 0) {
					animation = AnimationLoader.load(Shape.getAttribute(typeId, 104) + 1, variant);
					substate = 1;
					stepTimer = animation.getLength();
					// The view follows this craft while substate 1 moves the scroll and the craft
					// up together at double speed.
					GameState.setCamera(this, false);
				}
				return;
	
			case 1:
				reloadTimer = 0;
				int deltaY = Shape.getAttribute(typeId, 5);
				GameState.cameraY -= scaleWithUpgrade(deltaY * 2);
				posY -= scaleWithUpgrade(deltaY * 2);
				stepTimer -= 30;
				if (stepTimer <= 0) {
					animation = AnimationLoader.load(Shape.getAttribute(typeId, 104) + 2, variant);
					substate = 2;
					stepTimer = animation.getLength();
					// Releases the view before the settling phase.
					GameState.setCamera(null, false);
				}
				return;
	
			case 2:
				reloadTimer = 0;
				timerPercentage = (stepTimer * 100) / animation.getLength();
				if (timerPercentage < 90 && timerPercentage > 40) {
					iconId = 121;
					iconVariant = 0;
				} else if (timerPercentage <= 40) {
					orientation = 0;
					iconId = Shape.getAttribute(typeId, 19);
					iconVariant = -1;
				}
				deltaY = Shape.getAttribute(typeId, 5);
				if (timerPercentage >= 70) {
					posY -= scaleWithUpgrade(deltaY);
				} else if (timerPercentage <= 30) {
					deltaY -= 100;
					posY += scaleWithUpgrade(deltaY);
				}
				stepTimer -= 30;
				if (stepTimer <= 0) {
					visible = true;
					stepTimer = 0;
					state = -1;
					substate = -1;

					int childrenCount = children.size();
					for (int i = 0; i < childrenCount; i++) {
						Popup p = (Popup) children.elementAt(i);
						p.setState(3, 0);
					}
					if (frozen)
						ScriptRunner.releaseWait(AE_CENTER_SKILL_DONE, null);
				}
				break;
		}
	}
	
	/**
	 * Needs status 16: plays its animation twice (burstCount 2) while moving down each call by
	 * moveLimit, raises the level's target scroll by 40 for the duration and takes it back at the end.
	 * calcDamage returns 0 while this state runs.
	 */
	public final void updateBurstSkill() {

		if (state != -1 && state != SKILL_BURST) {
			return;
		}

		switch (substate) {

			case -1:
				if (!hasStatus(16)) {
					return;
				}

				int price = computeCost(SKILL_BURST);
				if (price > budget) {
					state = -1;
					substate = -1;
					return;
				}
				budget -= price;
				animation = AnimationLoader.load(Shape.getAttribute(typeId, 107), variant);
				state = SKILL_BURST;
				substate = 0;
				stepTimer = animation.getLength();
				burstCount = 2;

				int scroll = GameState.level.getTargetScroll();
				GameState.level.setTargetScroll(scroll + 40);
				// Speed is the type's speed attribute plus 300, scaled by the speed upgrade.
				moveLimit = scaleWithUpgrade(Shape.getAttribute(typeId, 5) + 300);
				AdMidlet.playSound(27);
				break;

			case 0:
				int timerPercentage = (stepTimer * 100) / animation.getLength();
				if (timerPercentage > 70) {
					iconId = 91;
					iconVariant = 0;
				} else if (timerPercentage <= 50 && timerPercentage > 10) {
					iconId = 91;
					iconVariant = 2;
				} else {
					iconId = 91;
					iconVariant = 1;
				}
				stepTimer -= 30;
				posY += moveLimit;
				if (stepTimer <= 0) {
					burstCount--;
					if (burstCount == 0) {
						state = -1;
						substate = -1;
						iconId = Shape.getAttribute(typeId, 19);
						iconVariant = -1;
						moveLimit = 0;
						scroll = GameState.level.getTargetScroll();
						GameState.level.setTargetScroll(scroll - 40);
						if (frozen)
							ScriptRunner.releaseWait(AE_BURST_SKILL_DONE, null);
						break;
					} 
					animation = AnimationLoader.load(Shape.getAttribute(typeId, 107), variant);
					stepTimer = animation.getLength();
				}
				break;
		}
	}
	
	
	
	/**
	 * One volley per call while attackTimer has run out: each fire point of the type may spawn a
	 * shot, heat rises, and every 15th volley with the nova power-up adds a ring. A full gauge
	 * instead ends the burst and sets overheated.
	 */
	private void fireBurst() {

		if (attackTimer <= 0) {
			int resId = getShotEffect();
			// The multiplier power-up adds to baseReload, which selects the fire pattern and
			// narrows the spread.
			int reload = baseReload + multiplier;

			if (gauge < maxGauge) {

				if (!overheated) {

					if (frozen)
						ScriptRunner.releaseWait(AE_SHOOT, null);
					
					
					int total = Shape.getAttribute(typeId, 0, 5);
					
					for (int slot = 0; slot < total; slot++) {
						
						// all fire points shoot once reload reaches their count, otherwise bit (reload - 1) of each point's mode decides
						if (reload == total || (Shape.getAttribute(typeId, slot, 2) >> (reload - 1) & 1) == 1) {
							
							int spawnX = posX + ((Shape.getAttribute(typeId, slot, 0) << 10) / 32);
							int spawnY = posY - ((Shape.getAttribute(typeId, slot, 1) << 10) / 32);
							
							// Spread is ±4 around targetFacing at reload 1 and 0 from reload 5 on.
							int spread = Math.max(0, 5 - reload);
							
							Effect.spawn(spawnX, spawnY, resId, this, AdMidlet.randomRange(targetFacing - spread, targetFacing + spread), 1, 0, -1, depth - 1, this, false, null);
		
						}
					}
					
					// Each volley adds 15 heat less the upgrade 2 percent, e.g. 2 levels at 20%
					// give 15 - 6 = 9.
					gauge += (15 - 15 * (upgradeLevels[2] * upgradeTable[2][2]) / 100);
					if (gauge > 1000)
						gauge = 1000;
	
					novaCounter++;
					volleyCount++;
	
					// 36 shots in 10-degree steps; performAction sets novaCounter to 14 so the
					// next volley fires a ring at once.
					if (novaCounter == 15) {
						if (novaTimer > 0) {
							int novaRes = GameState.constants[28];
							novaCounter = 0;
							for (int angle = 0; angle < 360; angle += 10) {
								Effect.spawn(posX, posY, novaRes, this, angle, 1, 0, -1, depth - 1, this, false, null);
							}
						}
					}
					
					if (AdMidlet.isPlaying(15) != 0)
						AdMidlet.playSound(15);
				}
			} else {
				reloadTimer = 0;
				decayGauge();
				overheated = true;
				if (AdMidlet.isPlaying(15) == 0)
					AdMidlet.startPlaying(15);
			}
			reloadTimer--;
			// The next volley waits the type's attribute 6 (both bounds of the random range are
			// the same).
			attackTimer = AdMidlet.randomRange(Shape.getAttribute(typeId, 6), Shape.getAttribute(typeId, 6));
		}
	}
	
	/**
	 * True only when every bit of the mask is set in statusFlags.
	 */
	private boolean hasStatus(int mask) {
		if ((statusFlags & mask) == mask) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Inserts before the first child with a greater slot, so equal slots keep insertion order.
	 */
	public final void addChild(Popup child) {
		int slot = child.slot;
		int size = children.size();
		for (int i = 0; i < size; i++) {
			Popup c = (Popup) children.elementAt(i);
			if (c.slot > slot) {
					children.insertElementAt(child, i);
				return;
			}
		}
		children.addElement(child);
	}
	
	/**
	 * Returns the smallest slot not yet taken, given the sorted list: slots 0, 1, 3 give 2,
	 * and 0, 1, 2 give 3.
	 */
	public final int findSlot() {
		int childrenCount = children.size();
		if (childrenCount == 0) {
			return 0;
		}

		int order = 0;
		for (int i = 0; i < childrenCount; i++) {
			Popup c = (Popup) children.elementAt(i);
			if (c.slot > order) {
				return order;
			}
			order++;
		}
		return order;
	}
	

	/**
	 * Every child gets state 6 and flag 256; value true also adds flag 1024.
	 */
	public final void setChildrenAlert(boolean value) {
		int childrenCount = children.size();

		for (int index = 0; index < childrenCount; index++) {
			Popup child = (Popup) children.elementAt(index);
			child.setState(6, -1); 
			child.addFlags(256);
			if (value) {
				child.addFlags(1024);
			}
		}
	}
	
	public final void removeChild(Popup child) {
		children.removeElement(child);
	}

	/**
	 * Moves the popup out of the children list into the carried slot, 4, with state 8 and
	 * inactive.
	 */
	public final void setCarried(Popup child) {
		children.removeElement(child);
		child.slot = 4;
		child.setState(8, 1);
		child.active = false;
		carried = child;
	}
	
	/**
	 * Requires a carried popup; carried is null after setUp and clearChildren.
	 */
	public final int getCarriedSlot() {
		return carried.slot;
	}
	
	public final Popup getCarried() {
		return carried;
	}
	
	/**
	 * Detaches every child and the carried popup before dropping the references.
	 */
	public final void clearChildren() {
		int childrenCount = children.size();
		for (int i = 0; i < childrenCount; i++) {
			Popup c = (Popup) children.elementAt(i);
			c.alive = false;
		}
		children.removeAllElements();
		if (carried != null) {
			carried.alive = false;
			carried = null;
		}
	}
	

	/**
	 * Chooses a random power-up among those currently allowed, returning its action number (0
	 * heal, 1 nova, 2 multiplier, 3 rings, 4 new child, 5 aura) or -1 while disabled without
	 * override. secondKind false considers only actions 0 to 2, true only 3 to 5.
	 */
	public final int pickAction(boolean secondKind, boolean override) {
		if (disabled && !override) {
			return -1;
		}
		int count = 0;
		int mask = 0;

		if (!secondKind && health < computeMaxHealth()) {
			mask |= 1;
			count++;
		}

		if (!secondKind && novaTimer <= 0) {
			mask |= 2;
			count++;
		}

		// The multiplier is only offered while baseReload plus multiplier is below 5.
		if (!secondKind && baseReload + multiplier < 5 && GameState.level.getType() != 8) {
			mask |= 4;
			count++;
		}

		if (secondKind && ringsTimer <= 0) {
			mask |= 8;
			count++;
		}

		if (secondKind && auraTimer <= 0) {
			mask |= 32;
			count++;
		}
		
		// A new child is offered while there are fewer than 4, and fewer than two children whose
		// type attribute 1 equals 1; that count is only taken with at least two children.
		if (secondKind && children.size() < 4) {
			int escortCount = children.size();
			int shakingCount = 0;

			if (escortCount >= 2) {
				for (int j = 0; j < escortCount; j++) {
					Popup child = (Popup) children.elementAt(j);
					if (Shape.getAttribute(child.typeId, 1) == 1)
						shakingCount++;
				}
			}

			if (shakingCount < 2) {
				mask |= 16;
				count++;
			}
		}
		
		// picks one of the allowed actions at random
		int roll = AdMidlet.randomInt(count);
		int pos = 0;
		// Bit n of the mask stands for action n. Example: mask binary 101 gives count 2, and roll
		// 1 returns action 2.
		for (int slot = 0; slot < 6; slot++) {
			if ((mask & 1 << slot) > 0) {
				if (pos == roll) {
					return slot;
				}
				pos++;
			}
		}

		return -1;
	}
	
	public final void setDisabled(boolean value) {
		this.disabled = value;
	}

	/**
	 * The argument is passed as secondKind, and override is always true here, so the disabled field
	 * is ignored.
	 */
	public final void performAction(boolean secondKind) {
		switch (pickAction(secondKind, true)) {

			case 0:
				GameState.showHint(144, 0, 1500);
				int maxHealth = computeMaxHealth();
				// Heals 30% of maximum up to the maximum and also clears all damage marks.
				health += (maxHealth * 30) / 100;
				if (health > maxHealth)
					health = maxHealth;
				healTimer = 5000;
				resetMarks();
				return;

			case 1:
				GameState.showHint(141, 0, 1500);
				novaTimer = 15000;
				novaCounter = 14;
				return;

			case 2:
				GameState.showHint(143, 0, 1500);
				multiplierTimer = 15000;
				multiplier++;
				return;

			case 3:
				GameState.showHint(147, 0, 1500);
				ringsTimer = 15000;
				ringsPhaseTimer = 5000;
				ringsActive = false;
				return;
				
				
			case 4:
				GameState.showHint(142, 0, 1500);
				addChild(Popup.create(GameState.constants[2], false));
				return;

			case 5:
				GameState.showHint(145, 0, 1500);
				auraTimer = 20000;
				auraSpriteId = GameState.constants[23];
				auraFrame = 0;
				auraFrameTimer = Effect.getAttribute(auraSpriteId, 5);
				return;
		}
	}
	

	/**
	 * True only during the on-phase of the ring power-up.
	 */
	public final boolean isRingActive() {
		if (ringsTimer > 0) {
			if (ringsActive)
				return true;
		}
		return false;
	}

	/**
	 * Advances power-up timers by 30 per call. healTimer and novaTimer drop below zero unchecked;
	 * the others stop at their end.
	 */
	private void tickTimers() {
		healTimer -= 30;
		novaTimer -= 30;

		if (multiplier > 0) {
			multiplierTimer -= 30;
			if (multiplierTimer <= 0) {
				multiplier = 0;
			}
		}

		if (auraTimer > 0) {
			auraTimer -= 30;
			auraFrameTimer -= 30;
			if (auraFrameTimer <= 0) {
				auraFrameTimer = Effect.getAttribute(auraSpriteId, 5);
				auraFrame++;
				int resId = Effect.getAttribute(auraSpriteId, 2);
				// The aura frame wraps at the frame count stored for its resource in
				// AdMidlet.table.
				if (auraFrame >= AdMidlet.table[resId * 15 + 1]) {
					auraFrame = 0;
				}
			}
		}

		if (ringsTimer > 0) {
			ringsTimer -= 30;
			ringsPhaseTimer -= 30;
			// The ring grows by an eighth of the screen height per call, e.g. 40 pixels on a
			// 320-pixel screen, so it soon passes the size at which paint stops it.
			ringRadius += GameState.screenHeight >> 3;
			// Phases alternate: rings on for 2000 starting from half the sprite width with a
			// sound, then off for 5000.
			if (ringsPhaseTimer <= 0) {
				ringsActive = !ringsActive;
				if (ringsActive) {
					ringsPhaseTimer = 2000;
					ringRadius = AdMidlet.table[spriteId * 15 + 4] >> 1;
					AdMidlet.playSound(26);
				} else {
					ringsPhaseTimer = 5000;
				}
				
			}
		}
	}

	private void resetTimers() {
		novaTimer = 0;
		multiplierTimer = 0;
		auraTimer = 0;
		ringsTimer = 0;
		ringsActive = false;
		disabled = false;
	}

	/**
	 * The first unlocked slot also becomes the selected one.
	 */
	public final void setUnlock(int slot) {
		if (!hasUnlocks()) {
			selectedSlot = slot;
		}
		unlockedBits |= 1 << slot;
	}
	
	/**
	 * Needs status 64 and at least one unlock; a real change kicks angleVelocity by +60, restarts
	 * the turret cycle and plays a sound.
	 */
	public final void selectNextSlot() {
		if (hasStatus(64)) {
			if (hasUnlocks()) {
				int next = nextUnlocked(selectedSlot);
				if (selectedSlot != next) {
					selectedSlot = next;
					angleVelocity += 60;
					resetTurrets();
					AdMidlet.playSound(16);
				}
				if (frozen)
					ScriptRunner.releaseWait(AE_SLOT_CHANGED, null);
			}
		}
	}
	
	public final void selectPreviousSlot() {
		if (hasStatus(64)) {
			if (hasUnlocks()) {
				int previous = previousUnlocked(selectedSlot);
				if (selectedSlot != previous) {
					selectedSlot = previous;
					angleVelocity -= 60;
					resetTurrets();
					AdMidlet.playSound(16);
				}
				if (frozen)
					ScriptRunner.releaseWait(AE_SLOT_CHANGED, null);
			}
		}
	}
	
	/**
	 * Steps backward around slots 0 to 5, wrapping, until an unlocked one is found; it loops
	 * forever unless some bit 0 to 5 is set. Example: bits 100101 from 0 give 5.
	 */
	public final int previousUnlocked(int current) {
		int size = 6;
		do {
			if (--current < 0) {
				current = size - 1;
			}
		} while ((unlockedBits & 1 << current) == 0);
		return current;
	}
	
	/**
	 * Forward version of previousUnlocked: bits 100101 from 2 give 5, then 0.
	 */
	public final int nextUnlocked(int current) {
		int size = 6;
		do {
			if (++current >= size) {
				current = 0;
			}
		} while ((unlockedBits & 1 << current) == 0);
		return current;
	}
	
	public final boolean hasUnlocks() {
		if (unlockedBits > 0) {
			return true;
		}
		return false;
	}
	
	public final int getSelectedSlot() {
		return selectedSlot;
	}
	
	public final int getAngleVelocity() {
		return angleVelocity;
	}
	
	public final boolean isActive() {
		return active;
	}
	
	public static int getAlertSound(int value) {
		if (value >= 3) {
			return 209;
		}
		return 208;
	}
	
	/**
	 * Runs only with a selected slot: eases angleVelocity back to 0 and cycles the slot's mode
	 * between 2000-long idle periods and active phases.
	 */
	private void updateTurrets() {
		if (selectedSlot >= 0) {
			
			if (angleVelocity > 0) {
			
				// Each call removes a fifth plus one, so 60 becomes 47 and then 37.
				angleVelocity -= ((angleVelocity << 1) / 10 + 1);
				
				if (angleVelocity < 0)
					angleVelocity = 0;
			
			} else
			if (angleVelocity < 0) {
				
				angleVelocity -= ((angleVelocity << 1) / 10 - 1);
			
				if (angleVelocity > 0)
					angleVelocity = 0;
			}
			
			turretTimer -= 30;
		
			if (turretTimer <= 0) {
				// On reaching 0 the active flag flips; entering active, slots 0 to 2 only start on
				// a roll of 20 or less and otherwise go back to idle for 2000.
				active = !active;
				if (!active) {
					turretTimer = 2000;
				} else
				switch (selectedSlot) {
				
					case 0:
						if (AdMidlet.randomInt(100) <= 20) {
							volleyCount = 0;
							turretTimer = 5000 * 2; 
						} else {
							turretTimer = 2000;
							active = false;
						}
						break;
						
					case 1:
						if (AdMidlet.randomInt(100) <= 20) {
							turretTimer = 5000;
							rainTimer = 300; 
						} else {
							turretTimer = 2000;
							active = false;
						}
						break;
						
					case 2:
						if (AdMidlet.randomInt(100) <= 20) {
							// Integer.MAX_VALUE lets the phase last until turretTimer is set to 0
							// elsewhere or resetTurrets runs.
							turretTimer = Integer.MAX_VALUE; 
	
							int resId = GameState.constants[26];
							int radius = width >> 1;
							
							for (int i = 0; i < 3; i++) {
								int[] positionVector = AdMidlet.computeOffset(0, radius, i * 120);
								// Three effects placed 120 degrees apart at half the width from
								// the centre.
								turrets[i] = Effect.spawn(posX + positionVector[0], posY + positionVector[1], resId, null, 0, 1, 0, -2, depth + 1, this, false, null);
								turrets[i].addFlags(8);
								turretAngles[i] = i * 120;
							}
							AdMidlet.playSound(19);
						} else {
							turretTimer = 2000;
							active = false;
						}
						break;
						
					case 3:
						int hpPercent = getHealthPercent();
						// Slot 3 only starts below 49% health and then heals.
						if (hpPercent < 49) {
							turretTimer = Integer.MAX_VALUE;
							recoverTimer = 2000;
						} else {
							turretTimer = 2000;
							active = false;
						} 
						break;
						
					case 4:
					case 5:
						turretTimer = Integer.MAX_VALUE;
						break;
				}
					
			}
			if (active) {
				switch (selectedSlot) {
	
					case 0:
						// volleyCount is raised by fireBurst, so every 10 volleys add three shots
						// at -20, 0 and 20.
						if (volleyCount >= 10) {
							volleyCount = 0;
							int shotId = GameState.constants[24];
							int burstCount = 3;
							int mult = 20;
							for (int burstIndex = 0; burstIndex < burstCount; burstIndex++) {
								Effect.spawn(posX, posY, shotId, null, (burstIndex * mult) - 20, 1, 0, -1, depth - 1, this, false, null);
							}
						}
						break;
						
					case 1:
						rainTimer -= 30;
						if (rainTimer <= 0) {
							rainTimer = AdMidlet.randomRange(300, 1000);
							// Every 300 to 1000 spawns 1 to 8 shots at random positions, each
							// delayed by a share of 300 so they arrive staggered.
							int count = AdMidlet.randomInt(8) + 1; 
							int resId = GameState.constants[25];
	
							int levelWidth = GameState.level.getWidth() << 10;
							int topRand = GameState.cameraY;
							int bottomRand = GameState.cameraY + ((GameState.screenHeight << 10) / 32) + 2048;
							for (int i = 0; i < count; i++) {
								Effect.spawn(AdMidlet.randomRange(0, levelWidth), AdMidlet.randomRange(topRand, bottomRand), resId, null, 180, 1, i * (300 / count), 0, depth - 1, this, false, null);
							}
						}
						
						break;
						
					case 2:
						int aliveCount = 0;
						// Attached turrets orbit 7 degrees per call at two thirds of the width;
						// once none is attached the phase ends.
						int circleRadius = (width << 1) / 3;
						for (int i = 0; i < 3; i++) {
							if (turrets[i].alive) {
								aliveCount++;
								turretAngles[i] += 7;
								if (turretAngles[i] >= 360) {
									turretAngles[i] -= 360;
								}
								int[] offset = AdMidlet.computeOffset(0, circleRadius, turretAngles[i]);
								turrets[i].posX = posX + offset[0];
								turrets[i].posY = posY + offset[1];
							}
						}
						if (aliveCount == 0) {
							turretTimer = 0;
						}
						break;
						
					case 3:
						// Heals 5 every 2000 on screen 13 only, ending the phase at 50% health.
						if (GameState.state == 13) {
							recoverTimer -= 30;
						
							if (recoverTimer <= 0) {
								recoverTimer = 2000;
								health += 5;
								int hpPercent = getHealthPercent();
								if (hpPercent >= 50) {
									turretTimer = 0;
								}
							}
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Ends the current phase and detaches old turrets; on the first call it allocates the arrays
	 * instead.
	 */
	private void resetTurrets() {
		turretTimer = 0;
		active = false;
		if (turrets == null) {
			turrets = new Effect[3];
			turretAngles = new int[3];	
		} else {
			for (int i = 0; i < turrets.length; i++) {
				if (turrets[i] != null) {
					turrets[i].alive = false;
				}
			}
		}
	}
	
	public final boolean hasUnlock(int slot) {
		if ((unlockedBits & 1 << slot) > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Type base health plus upgrade 0's percent, e.g. base 200 at 3 levels of 10% gives 260.
	 */
	private int computeMaxHealth() {
		int base = Shape.getAttribute(typeId, 8);
		return base + (base * (upgradeLevels[0] * upgradeTable[0][2]) / 100);
	}
	
	public final int getHealthPercent() {
		return (health * 100) / computeMaxHealth();
	}
	
	private int getMaxBudget() {
		return levelTable[level][3];
	}
	
	public final int getBudgetPercent() {
		return (budget * 100) / getMaxBudget();
	}
	
	/**
	 * Level types 8 and 10 report 94 and overheating reports 95 instead of the real heat
	 * percent.
	 */
	public final int getGaugePercent() {
		int levelType = GameState.level.getType();
		if (levelType == 8 || levelType == 10) {
			return 94;
		} else if (overheated)
			return 95;
		return (gauge * 100) / 1000;
	}

	/**
	 * One plus upgrade 1's level times its per-level value.
	 */
	private int computeReload() {
		int upg = upgradeLevels[1];
		int mult = upgradeTable[1][2];
		int base = 1;
		base += upg * mult;
		return base;
	}

	/**
	 * Percent of the 1500 queued-attack cooldown that has passed: shotCooldown 750 gives 50, and a
	 * negative timer counts as done.
	 */
	public final int getCooldownPercent() {
		int timeout = 1500;
		return 100 - (Math.max(0, shotCooldown) * 100) / timeout;
	}

	public final int getLevelPercent(int slot, int index) {
		return (upgradeLevels[slot] * 100) / upgradeTable[slot][3];
	}

	public final int getScaledSpeed() {
		int recoil = Shape.getAttribute(typeId, 5);
		recoil = scaleWithUpgrade(recoil);
		return recoil;
	}

	public final boolean isLevelUnlocked(int slot) {
		if (upgradeTable[slot][4] <= level) {
			return true;
		}
		return false;
	}

	public final boolean isBusy() {
		if (state >= 0)
			return true;
		return false;
	}

	public final boolean isAttacking() {
		if (reloadTimer > 0)
			return true;
		return false;
	}
	
	public final boolean isInvulnerable() {
		if ((flags & INVULNERABLE) == INVULNERABLE) {
			return true;
		}
		return false;
	}
	
	/**
	 * Base costs 10, 10, 30 and 40 are cut by upgrade 4's percent, e.g. 30% makes the burst cost
	 * 40 - 12 = 28.
	 */
	private int computeCost(int skill) {

		int percent = upgradeLevels[4] * upgradeTable[4][2];
		int decrement = 0;

		switch (skill) {
	
			case SKILL_LEFT:
				decrement = 10;
				break;

			case SKILL_RIGHT:
				decrement = 10;
				break;

			case SKILL_CENTER:
				decrement = 30;
				break;

			case SKILL_BURST:
				decrement = 40;
				break;
		}

		return decrement - (decrement * percent / 100);
	}
	
	/**
	 * Movement outside skills: the inherited step and target chase, then mode 3 flies to a fixed
	 * point and mode 2 recentres, both waking waiting scripts on arrival.
	 */
	private void updatePhysics() {

		stepMotion();
		
		int moveAmount = scaleWithUpgrade(moveLimit);

		// Reaching the target clears the mode and speed and wakes scripts waiting on
		// AE_WAIT_STOP_MOVING.
		if (moveTowardTarget(moveAmount)) {
			mode = 0;
			target = null;
			moveLimit = 0;
			ScriptRunner.releaseWait(AE_WAIT_STOP_MOVING, this);
		}

		switch (mode) {

			case 3:
				AdMidlet.pointA[0] = posX;
				AdMidlet.pointA[1] = posY;
				int targetX = GameState.level.getWidth() << 10 >> 1;
				int targetY = GameState.cameraY + ((GameState.screenHeight >> 1) << 10) / 32;
				AdMidlet.pointB[0] = targetX;
				AdMidlet.pointB[1] = targetY;
				
				AdMidlet.vectorSub(AdMidlet.pointB, AdMidlet.pointA, AdMidlet.pointDelta);
				int distance = AdMidlet.vectorLength(AdMidlet.pointDelta);
				// Moves one step of moveAmount along the direction to the point, or snaps onto it
				// when closer than one step.
				if (distance > moveAmount) {
					AdMidlet.vectorScale(AdMidlet.pointDelta, moveAmount, AdMidlet.pointB);
					posX += AdMidlet.pointB[0];
					posY += AdMidlet.pointB[1];
				} else {
					posX = targetX;
					posY = targetY;
				}
				if (posX == targetX && posY == targetY) {
					ScriptRunner.releaseWait(AE_WAIT_STOP_MOVING, this);
					mode = 0;
					moveLimit = 0;
				}
				break;

			case 2:
	
				targetX = GameState.cameraX + ((GameState.screenWidth >> 1) << 10) / 32;
				// Screens 12 and 13 use a point near the top set by the heights of image sets 190
				// and 6 instead of the screen centre.
				if (GameState.state != 13 && GameState.state != 12) {
					targetY = GameState.cameraY + ((GameState.screenHeight >> 1) << 10) / 32;	
				} else {
					targetY = GameState.cameraY + (((AdMidlet.table[190 * 15 + 5] + (AdMidlet.table[6 * 15 + 5] >> 1)) << 10) / 32);
				}
				
				posX = targetX;

				// eases toward the target by 5% of the distance, never slower than the minimum speed
				int mod = ((targetY - posY) * 5) / 100;

				int deltaY = Math.abs(targetY - posY);

				int minSpeed = scaleWithUpgrade(40);
				// Example: 2000 away gives a step of 100, 500 away gives 25 raised to the minimum
				// (40 before scaling); under 20 away mod is 0 and the craft snaps.
				int speed = Math.abs(mod);
				if (speed < minSpeed) {
					speed = minSpeed;
				}

				if (deltaY < speed || mod == 0) {
					moveLimit = 0;
					posY = targetY;
					mode = 0;
					if (GameState.state != 13 && GameState.state != 12) {
						ScriptRunner.releaseWait(AE_ARRIVED, null);
					} else {
						// On screens 12 and 13 arrival enables every status bit and sets arrived
						// instead of waking a script.
						statusFlags = -1;
						arrived = true;
					}
				} else {
					posY += ((mod < 0) ? -speed : speed);
				}
				break;
		}
	}
	
	/**
	 * Adds upgrade 6's percent, e.g. 100 at 2 levels of 10% becomes 120, before scale.
	 */
	private int scaleWithUpgrade(int value) {
		int mult = upgradeLevels[6] * upgradeTable[6][2];
		return clampStep(value + ((value * mult) / 100));
	}
	
	private int getShotEffect() {
		int resId = Shape.getAttribute(typeId, 101);
		resId += upgradeLevels[3];
		return resId;
	}
	
	/**
	 * Returns 0 during the burst skill or with AdMidlet.noDamage; otherwise cuts upgrade 5's
	 * percent (100 at 20% is 80), adds 50% on difficulty 1 or 2, and halves hits from effect types
	 * whose bit is set in GameState.constants[33] while turret slot 2 is active.
	 */
	private int calcDamage(int amount, Entity source) {
		if (state != SKILL_BURST && !AdMidlet.noDamage) {
			int limit = upgradeLevels[5];
			int incr = upgradeTable[5][2];
			int percent = limit * incr;
			amount -= (amount * percent) / 100;
			if (GameState.difficulty == 1) {
				amount += amount * 50 / 100;
			} else if (GameState.difficulty == 2) {
				amount += amount * 50 / 100;
			}
			
			if (active && this.selectedSlot == 2) {
				if (source instanceof Effect) {
					int type = ((Effect) source).effectType;
					if ((GameState.constants[33] & (1 << type)) > 0) {
						amount -= (amount * 50 / 100);
					}
				}
			}
			
			return amount;
		} 
		return 0;
	}
	
	/**
	 * Cools by a share of current heat plus one: a full gauge loses 26. Slot 5 while overheated
	 * cools at 525 per thousand and is active, and overheating ends only when the gauge reaches 0.
	 */
	private void decayGauge() {
		int speed = 25;
		
		if (selectedSlot == 5) {
			if (overheated) {
				speed += 500;
				active = true;
			} else {
				active = false;
			}
		}
		int decrement = ((gauge * speed) / 1000) + 1;
		gauge -= decrement;
		if (gauge < 0) {
			gauge = 0;
		}
		if (gauge <= 0 && overheated) {
			overheated = false;
		}
	}
		
	/**
	 * Counted marks are drawn upward from the bottom centre, one row apart by the frame height of
	 * image set 204, using frames from the highest down; placed marks are drawn at their stored
	 * positions.
	 */
	public final void drawDamage(Graphics g) {

		int rows = AdMidlet.table[204 * 15 + 2];
		int offset = rows - markCount;
		int x = GameState.screenWidth >> 1;
		int markY = GameState.screenHeight;
		for (int i = rows - 1; i >= offset; i--) {
			AdMidlet.drawSprite(g, x, markY, 204, 0, i << 4);
			markY -= AdMidlet.table[204 * 15 + 5];
		}

		// positions are packed as two signed 16-bit halves: x low, y high
		for (int j = 0; j < placedMarkCount; j++) {
			// The casts sign-extend each half back to a coordinate.
			int x0 = (short) markPositions[j];
			int y0 = (short) (markPositions[j] >> 16);
			AdMidlet.drawSprite(g, x0, y0, 205, 0, 0);
		}
	}
	
	private void addMark() {
		markCount++;
	}

	/**
	 * Picks a random point inside a screen quarter above the area the height of image set 190
	 * reserves, keeping half the frame width of image set 205 from the edges; marks 0 to 3 take the
	 * top right, top left, bottom right and bottom left quarters.
	 */
	private void addPlacedMark() {
		int margin = AdMidlet.table[205 * 15 + 4] >> 1;

		int leftLimit = margin;
		int topLimit = margin;
		int rightLimit = (GameState.screenWidth >> 1);
		int bottomLimit = ((GameState.screenHeight - AdMidlet.table[190 * 15 + 5]) >> 1);

		int x = AdMidlet.randomRange(leftLimit, rightLimit - margin);
		int y = AdMidlet.randomRange(topLimit, bottomLimit - margin);

		// one position per screen quarter
		if (placedMarkCount % 2 == 0) {
			x += rightLimit;
		}
		if (placedMarkCount > 1) {
			y += bottomLimit;
		}

		markPositions[placedMarkCount] = ((short) x & 0xFFFF) | (((short) y << 16) & 0xFFFF0000);
		placedMarkCount++;
	}

	/**
	 * A fresh array is needed since addPlacedMark writes by index up to 4.
	 */
	public final void resetMarks() {
		markPositions = new int[4];
		markCount = 0;
		placedMarkCount = 0;
	}

	/**
	 * Only on screen 13: each running power-up gets its icon in a row from the left, spaced by
	 * the frame width of image set 211. In its last 5000 an icon appears only while
	 * GameState.blinkOn is set, and the rings icon comes last, so no offset follows it.
	 */
	public final void drawStatusIcons(Graphics g) {
		
		if (GameState.state == 13) {
			int xOffset = 0;
			int iconWidth = AdMidlet.table[211 * 15 + 4];
			
			// icons blink during their last 5 seconds
			if (healTimer > 0) {
				
				if (healTimer > 5000 || GameState.blinkOn)
					AdMidlet.drawSprite(g, 0 + xOffset, 0, 211, 0, 2);
				xOffset += iconWidth;
			}
		
			if (novaTimer > 0) {
				
				if (novaTimer > 5000 || GameState.blinkOn)
					AdMidlet.drawSprite(g, 0 + xOffset, 0, 211, 0, 3);
				xOffset += iconWidth;
			}
			
			if (multiplierTimer > 0) {
				
				if (multiplierTimer > 5000 || GameState.blinkOn)
					AdMidlet.drawSprite(g, 0 + xOffset, 0, 211, 0, 5);
				xOffset += iconWidth;
			}
			
			if (auraTimer > 0) {
				
				if (auraTimer > 5000 || GameState.blinkOn)
					AdMidlet.drawSprite(g, 0 + xOffset, 0, 211, 0, 0);
				xOffset += iconWidth;
			}
			
			if (ringsTimer > 0) {
				if (ringsTimer > 5000 || GameState.blinkOn)
					AdMidlet.drawSprite(g, 0 + xOffset, 0, 211, 0, 1);
			}
		}
	}

}
