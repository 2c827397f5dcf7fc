import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A multi-part enemy: a body, followers and turret nodes, driven by attack entries chosen by
 * health thresholds. Positions are world units of 1/32 pixel, and every update tick counts as 30
 * ms.
 */
public final class Enemy extends Entity {
	
	// ── Enemy type definitions ────────────────────────────────────────────────
	
	public static Enemy[] enemies;
	public static int      enemyCount;
	
	// ── Sprite and visual ─────────────────────────────────────────────────────
	
	// Base sprite ID for the enemy body.
	private int spriteId        = -1;
	
	// Optional overlay sprite ID drawn before the body (-1 = none).
	private int overlaySpriteId;
	
	// Movement speed applied to moveLimit when a behaviour state starts moving.
	private int moveSpeed       = 0;
	
	// ── Attack configuration ──────────────────────────────────────────────────
	
	// Percentage of spanHeight the enemy must advance into the screen
	// before it stops moving in (states 0 and 4).
	private int  aggroPercent;
	
	// Attack table: 17 ints per entry.
	//   [0]     health% threshold (entry becomes active when health% <= this)
	//   [1]     shots per volley                       [2-3] volley interval range (ms)
	//   [5-10]  weights for behaviour states 0-5        [11-13] weights for special attacks 7-9
	//   [14]    contact damage flag                    [15]  companion flag
	//   [16]    script id started on entry (-1 = none)
	private int[] attacks       = null;
	
	// Followers (body segments, turrets, etc.) linked to this enemy.
	private Vector followers    = null;
	
	// Turret nodes: 5 ints per node.
	//   [0-1] offset xy   [2] projectile type   [3] turret type   [4] angle spread in degrees
	private int[] nodes         = null;
	
	// ── Combat tracking ───────────────────────────────────────────────────────
	
	private int  attackCooldown = 0;
	public boolean active = false;
	public boolean engaged = false;
	
	// Index into the attacks array for the currently active attack entry.
	private int  attackIndex = -1;
	
	// True when a phase transition is pending (set and consumed by updateLogic).
	private boolean attackPending = false;
	public boolean changingPhase = false;
	
	// ── Behaviour state ───────────────────────────────────────────────────────
	
	// Top-level behaviour state index (0–6).  -1 = idle / between states.
	private int state     = -1;
	
	// Sub-state within the current state. -1 = uninitialised / done.
	private int subState  = -1;
	
	// General-purpose countdown timer used across all states.
	int stateTimer = 0;
	
	// True when the current attack entry has any special attack weight.
	private boolean hasSpecialAttack = false;
	// Currently active special attack id (7, 8, 9, -1 = none).
	private int     specialAttack = -1;
	// Sub-phase within the active special attack.
	private int     specialPhase  = -1;
	// Shared countdown used by special attack phases.
	private int     phaseTimer = 0;
	// Cooldown until the next special attack can be triggered (ms).
	private int     specialTimer = 0;
	// Shake pulse timer while the camera touches this enemy.
	private int     drainTimer = 0;
	// Interval at which the entity reverses horizontal patrol direction (ms).
	private int     turnTimer = 0;
	// Per-burst timer used during special attack 7.
	private int     summonTimer = 0;
	
	// ── Movement scratch ──────────────────────────────────────────────────────
	
	// Angle at which the current orbit arc ends (state 5).
	private int   targetAngle;
	// Current running angle (degrees) during orbit movement (state 5).
	private int   angle;
	
	private int   stepCount;
	
	// Orbital radius used by state 5 arc movement.
	private int   radius;
	
	// Orbit reference centre X and Y (world space).
	private int   originX;
	private int   originY;
	
	// Remaining orbit arcs in state 5.
	private int   arcCount;
	
	// Degrees to step per update tick during orbit (state 5).
	private int   angleStep;
	
	// Orbit direction chosen for the current arc (1 = increasing angle).
	private int   orbitDirection;
	
	// Hit-flash countdown (ms), set when the companion is hit.
	private int     hitFlashTimer;
	
	// Companion counter: set to 2 when the companion is destroyed, cleared on reselection.
	int     idleCounter;
	
	// Countdown between companion refresh ticks in state 6 (ms).
	private int     spawnTimer;
	
	// True while state 6 has been entered for the current companion.
	private boolean spawnPending;
	
	// Companion prop managed by this enemy.
	Prop       companion;
	
	// AnimationLoader used by special attack 7.
	private AnimationLoader  weaponA;
	
	// AnimationLoader used by special attack 9.
	private AnimationLoader  weaponB;
	
	// AnimationLoader attached to type-2 followers after a regular volley.
	private AnimationLoader  volleyAnimation;
	
	// ── Behaviour flags ───────────────────────────────────────────────────────
	
	private boolean paused        = false;
	
	// Vertical extent from the topmost follower edge to the body origin (screen pixels).
	private int     spanHeight;
	
	// ═════════════════════════════════════════════════════════════════════════
	//  Static loader
	// ═════════════════════════════════════════════════════════════════════════
	
	/**
	 * Loads all enemy definitions from a DataInputStream at level-load time.
	 * Stores up to 7 enemies in the static {@code enemies} array.
	 */
	public static void loadEnemies( DataInputStream stream ) {
		// A failed read is only printed. Slots not yet read stay null, and the stream is left
		// partly consumed.
		try {
			// The header short is read and discarded.
			stream.readShort();
			short enemyTotal = stream.readShort();
			// Only the first 7 records get an Enemy, and slot i always holds record i.
			enemies    = new Enemy[7];
			enemyCount = 0;
			for (int i = 0; i < enemyTotal; i++) {
				// Each record starts with its byte length, so a record that is not wanted can be
				// skipped without parsing it.
				short dataLength = stream.readShort();
				if (i < 7) {
					enemies[i] = new Enemy();
					enemies[i].readData( stream , i );
				} else {
					stream.skip( dataLength );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ═════════════════════════════════════════════════════════════════════════
	//  Constructors
	// ═════════════════════════════════════════════════════════════════════════
	
	// Private constructor used only by the static loadEnemies factory.
	private Enemy() {}
	
	/**
	 * Loads the record with index {@code enemyId} from a DataInputStream
	 * into this enemy, skipping all other records.
	 */
	public Enemy( DataInputStream stream , int enemyId ) {
		// Same record layout as loadEnemies. Only record enemyId is parsed; the others are skipped
		// by their length.
		try {
			stream.readShort();
			short enemyTotal = stream.readShort();
			for (int i = 0; i < enemyTotal; i++) {
				short dataLength = stream.readShort();
				if (i == enemyId) {
					readData( stream , enemyId );
				} else {
					stream.skip( dataLength );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ═════════════════════════════════════════════════════════════════════════
	//  Spawn
	// ═════════════════════════════════════════════════════════════════════════
	
	/**
	 * Activates this enemy at the given position and registers the enemy and
	 * all its followers with GameState.
	 *
	 * If the enemy is already active it is only repositioned.
	 *
	 * @param mask          Entry points passed to enterFrom.
	 * @param targetFacing  Initial target facing angle in degrees.
	 */
	public final void spawn( int mask , int targetFacing ) {
		// An active enemy must not reach the follower setup below again, because that adds the
		// owner's depth to every follower a second time and registers them again.
		if (active) {
			enterFrom( mask );
			this.targetFacing = targetFacing;
			orientation   = 180;
			return;
		}
		
		// Fresh spawn: initialise size from the sprite data table.
		depth = 45;
		// Table sizes are in pixels; << 10 / 32 multiplies by 32 into world units, so a width
		// entry of 20 gives 640.
		width = ( AdMidlet.table[spriteId * 15 + 4] << 10 ) / 32;
		height = ( AdMidlet.table[spriteId * 15 + 5] << 10 ) / 32;
		
		// Compute the vertical span by sweeping all followers.
		int count = followers.size();
		updateDrawPos();
		// Starts from the body's top edge: screen y minus half the sprite height.
		int minY = screenY - ( AdMidlet.table[spriteId * 15 + 5] >> 1 );
		int positionY = screenY;
		for (int i = 0; i < count; i++) {
			Turret part = (Turret) followers.elementAt( i );
			part.updateDrawPos();
			int edgeY = screenY - part.tileY;
			// A follower's top edge is its offset above the body minus half its own height. The
			// smallest edge wins.
			if ( edgeY - ( AdMidlet.table[part.spriteId * 15 + 5] >> 1 ) < minY) {
				minY = edgeY - ( AdMidlet.table[part.spriteId * 15 + 5] >> 1 );
			}
		}
		// Example: a body 40 px tall gives minY = screenY - 20. A follower 30 px up and 20 px tall
		// lowers that to screenY - 40, so spanHeight = 40.
		spanHeight = positionY - minY;
		
		enterFrom( mask );
		this.targetFacing = targetFacing;
		orientation   = 180;
		
		GameState.register( this );
		dirty   = true;
		visible   = true;
		active = true;
		engaged = true;
		// Link each follower to its neighbours and add it to GameState.
		int partCount = followers.size();
		for (int i = 0; i < partCount; i++) {
			Turret part = (Turret) followers.elementAt( i );
			part.targets = new Vector( 4 );
			// flags packs three neighbour indices into bytes 0, 8 and 16. A byte with its top
			// bit set reads as negative and means no link, so 0xFF0201 links followers 1 and 2.
			// Each index must be below the follower count.
			for (int j = 0; j <= 16; j += 8) {
				byte linkIndex = (byte) ( part.flags >> j );
				if ( linkIndex >= 0) {
					part.targets.addElement( followers.elementAt( linkIndex ) );
				}
			}
			// reset() subtracts the owner's depth again, so this must run exactly once for each
			// spawn/reset pair.
			part.depth += depth;
			GameState.register( part );
		}
	}
	
	// ═════════════════════════════════════════════════════════════════════════
	//  Data reading
	// ═════════════════════════════════════════════════════════════════════════
	
	/**
	 * Parses one enemy's binary record from the stream.
	 * Sets up sprites, weapons, attack tables, followers, and turret nodes.
	 */
	private void readData( DataInputStream stream , int enemyId ) {
		try {
			// The leading byte and short are not used. The field order below must match the record
			// layout exactly.
			stream.readByte();
			stream.readShort();
			spriteId        = stream.readShort();
			overlaySpriteId = stream.readShort();
			byte bodyAnimationId = stream.readByte();
			byte weaponAId = stream.readByte();
			byte weaponBId = stream.readByte();
			byte volleyAnimationId = stream.readByte();
			defaultAnimation        = AnimationLoader.load( bodyAnimationId );
			this.animation = defaultAnimation;
			weaponA      = AnimationLoader.load( weaponAId );
			weaponB      = AnimationLoader.load( weaponBId );
			volleyAnimation  = AnimationLoader.load( volleyAnimationId );
			moveSpeed       = stream.readShort();
			aggroPercent    = stream.readShort();
			moveLimit       = 0;
			int baseHeading = defaultOrientation( spriteId );
			byte attackCount = stream.readByte();
			attacks = new int[attackCount * 17];
			for (int i = 0; i < attackCount; i++) {
				int b = i * 17;
				// Threshold health%: attack becomes active when health% <= this value.
				attacks[b] = stream.readByte();
				attacks[b + 1] = stream.readByte();
				// Volley interval range (ms).
				attacks[b + 2] = stream.readShort();
				attacks[b + 3] = stream.readShort();
				// Behaviour weights and flags.
				for (int k = 4; k < 16; k++) {
					attacks[b + k] = stream.readByte();
				}
				// Stored minus one, so a 0 in the data means no script (-1).
				attacks[b + 16] = stream.readShort() - 1;
				// Only what an entry can use is preloaded: the companion actor type, the special 8
				// bomb effect (constants[17]), and resource 15, which state 4 passes to
				// Shape.spawnShape.
				if (attacks[b + 15] > 0) { 
					Prop.preload( GameState.constants[27] ); 
					}
				if (attacks[b + 12] > 0) { 
					Effect.preload( GameState.constants[17] ); 
					}
				if (attacks[b + 9] > 0) { 
					GameState.loadEnemy( 15 ); 
					}
			}
			byte followerCount = stream.readByte();
			followers = new Vector( followerCount );
			for (int i = 0; i < followerCount; i++) {
				followers.addElement( Turret.load( stream , this ) );
			}
			byte nodeCount = stream.readByte();
			nodes = new int[nodeCount * 5];
			for (int i = 0; i < nodeCount; i++) {
				int b = i * 5;
				nodes[b] = stream.readByte();
				nodes[b + 1] = stream.readByte();
				nodes[b + 2] = stream.readByte();
				nodes[b + 3] = stream.readByte();
				nodes[b + 4] = stream.readByte();
				// Node offsets go through computeOffset with the sprite height and are replaced by
				// its result.
				int offset[] = AdMidlet.computeOffset( nodes[b] , nodes[b + 1] , baseHeading );
				nodes[b] = offset[0];
				nodes[b + 1] = offset[1];
				// Pre-load the effect for this projectile type.
				Effect.preload( nodes[b + 2] );
			}
			AdMidlet.requestImages( spriteId , 1 );
			if (overlaySpriteId >= 0) { AdMidlet.requestImages( overlaySpriteId , 1 ); }
			AnimationLoader.load( bodyAnimationId , 0 );
			AnimationLoader.load( weaponAId , 0 );
			AnimationLoader.load( weaponBId , 0 );
			AnimationLoader.load( volleyAnimationId , 0 );
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	// ═════════════════════════════════════════════════════════════════════════
	//  Dispatcher
	// ═════════════════════════════════════════════════════════════════════════
	
	/**
	 * Per-tick update: moves the enemy and releases script waits.
	 */
	public final void update() {
		// Sampled before stepMotion, so the releases below reflect whether the enemy was on screen
		// at the start of the tick.
		boolean wasOnScreen = isOnScreen();
		stepMotion();
		
		// While bit 0x100 is set, movement waits are released. Once the enemy is off screen it
		// is parked at x = -5120 (-160 px), the bit is cleared and wait 100 is released.
		if ((flags & 0x100) == 256) {
			if (moveTowardTarget( moveLimit )) {
				this.mode = 0;
				this.target = null;
				moveLimit = 0;
				ScriptRunner.releaseWait( 104 , this );
			}
			if (!wasOnScreen) {
				posX   = -5120;
				flags  -= 256;
				ScriptRunner.releaseWait( 100 , this );
			}
		} else if (moveLimit > 0 && moveTowardTarget( moveLimit )) {
			this.mode = 0;
			this.target = null;
			moveLimit = 0;
			ScriptRunner.releaseWait( 104 , this );
		}
		
		if (wasOnScreen) {
			// Wait 101 is released on every tick spent on screen.
			ScriptRunner.releaseWait( 101 , this );
		}
		
		addFlags(0x14);
		
		syncBounds();
	}
	
	/**
	 * Reads current health percentage and drives the attack phases,
	 * special attacks and behaviour states.
	 */
	public final void updateLogic() {
		int health = getHealthPercent();
		// Without a companion, getCompanionHealthPercent returns Integer.MIN_VALUE, so only the
		// enemy's own health decides. player.score is bumped only once, because engaged is
		// cleared right after.
		if (health <= 0 && getCompanionHealthPercent() <= 0) {
			if(engaged) {
				GameState.player.score++;
			}
			engaged = false;
			addFlags(0x14);
			return;
		}
		
		// If the next attack entry exists and health% is at or below its threshold,
		// mark a pending transition.
		int count = this.attacks.length / 17;
		// Setting changingPhase also makes onHitBy ignore damage to the companion until the
		// transition is applied.
		if (attackIndex + 1 < count && health <= this.attacks[(attackIndex + 1) * 17]) {
			attackPending = true;
			changingPhase     = true;
		}
		
		// Skip all state machine logic while the camera is locked.
		if (GameState.player.frozen) {
			return;
		}
		
		boolean stateComplete;
		behaviour: {
			// While attackIndex is -1 no state runs; stateComplete stays true until the first
			// entry's threshold is met.
			if (attackIndex != -1) {
				// Contact damage: shake the camera periodically while it overlaps this enemy.
				if (attacks[attackIndex * 17 + 14] > 0) {
					Camera cam = GameState.player;
					// By precedence the two widths are added, halved, then multiplied by 32. For
					// example, 40 and 20 px give 30 px = 960 units, squared as a long (921600) so
					// the square cannot overflow an int.
					long limit = ( AdMidlet.table[spriteId * 15 + 4] + AdMidlet.table[cam.spriteId * 15 + 4] >> 1 << 10 ) / 32;
					long limitSq = limit * limit;
					AdMidlet.scratchA[0] = cam.posX;
					AdMidlet.scratchA[1] = cam.posY;
					AdMidlet.scratchB[0] = posX;
					AdMidlet.scratchB[1] = posY;
					if (AdMidlet.distanceSq( AdMidlet.scratchA , AdMidlet.scratchB ) <= limitSq) {
						// Starting from 0, the first overlapping tick shakes at once, then every
						// 14th tick (400 ms). Leaving resets the timer to 0, so re-entering shakes
						// immediately.
						drainTimer -= 30;
						if (drainTimer <= 0) {
							drainTimer = 400;
							cam.takeDamage( 10 );
						}
					} else {
						drainTimer = 0;
					}
				}
				// ── Special attack trigger ─────────────────────────────────────────
				if (hasSpecialAttack) {
					if (specialAttack == -1) {
						specialTimer -= 30;
						// Only trigger during sub-states >= 100 once the cooldown expired.
						if (subState >= 100 && specialTimer < 0) {
							// Weighted roll over attacks[] entries 11, 12, 13 selects special 7, 8 or 9.
							int roll = AdMidlet.randomInt(100) + 1;
							int acc = 0;
							int baseIdx = attackIndex * 17;
							int col = 11;
							int idx = 0;
							boolean selected;
							while (true) {
								if (col > 13) {
									selected = false;
									break;
								}
								if ((acc += attacks[baseIdx + col]) >= roll) {
									specialAttack = idx + 7;
									selected = true;
									break;
								}
								col++;
								idx++;
							}
							if (selected) {
								specialTimer = GameState.constants[0];
							} else {
								specialTimer = GameState.constants[1];
							}
						}
					}
					// Every special branch leaves through break behaviour with stateComplete false, so
					// the behaviour states and the phase advance are skipped while a special runs.
					if (specialAttack != -1) {
						switch (specialAttack) {
							// ── Special 7: weaponA + projectile bursts ─────────────────
							case 7: {
								switch (specialPhase) {
									case -1:
										// Initialise: attach matching followers to weaponA.
										specialAttack = 7;
										specialPhase  = 0;
										if (weaponA != null) {
											phaseTimer = weaponA.getLength();
											int target = weaponA.getTargetId();
											for (int partCount = followers.size() , i = 0 ; i < partCount ; ++i) {
												Turret part = (Turret) followers.elementAt(i);
												if (part.spriteId == target) {
													part.setView(weaponA);
												}
											}
										} else {
											phaseTimer = AdMidlet.randomRange( 250 , 400 );
										}
										// MAX_VALUE keeps the volley countdown from reaching zero
										// during the special. When the special ends it is restored
										// to the entry's upper interval bound.
										attackCooldown = Integer.MAX_VALUE;
										moveLimit   = 0;
										break;
									case 0:
										phaseTimer -= 30;
										if (phaseTimer <= 0) {
											specialPhase = 1;
											phaseTimer   = AdMidlet.randomRange( 750 , 1000 );
											AdMidlet.playSound( 19 );
										}
										break;
									case 1:
										phaseTimer -= 30;
										if (phaseTimer > 0) {
											// summonTimer is not reset between runs; when it is
											// already at or below 0, the first fan fires on the
											// first tick of phase 1.
											summonTimer -= 30;
											if (summonTimer <= 0) {
												// Fire 5 projectiles in a fan around the facing
												// from every node of the burst type.
												int type = GameState.constants[16];
												int heading  = orientation;
												int spawnDepth = depth + 1;
												int nodeCount = nodes.length / 5;
												for (int node = 0; node < nodeCount; node++) {
													int n = node * 5;
													if (type == nodes[n + 2]) {
														int[] pos = AdMidlet.computeOffset(nodes[n], nodes[n + 1], orientation);
														int sx = posX + (pos[0] << 10) / 32;
														int sy = posY - (pos[1] << 10) / 32;
														// Five shots in 15-20° bands, together covering
														// facing ± 40°.
														Effect.spawn(sx, sy, type, this, AdMidlet.randomRange(heading - 40, heading - 25), 1, 0, -1, spawnDepth, this, true, null);
														Effect.spawn(sx, sy, type, this, AdMidlet.randomRange(heading - 25, heading - 10), 1, 0, -1, spawnDepth, this, true, null);
														Effect.spawn(sx, sy, type, this, AdMidlet.randomRange(heading - 10, heading + 10), 1, 0, -1, spawnDepth, this, true, null);
														Effect.spawn(sx, sy, type, this, AdMidlet.randomRange(heading + 10, heading + 25), 1, 0, -1, spawnDepth, this, true, null);
														Effect.spawn(sx, sy, type, this, AdMidlet.randomRange(heading + 25, heading + 40), 1, 0, -1, spawnDepth, this, true, null);
													}
												}
												summonTimer = Effect.getAttribute( type , 3 );
											}
										} else {
											// Phase complete: reset to idle and restore attack cooldown.
											specialAttack =  -1;
											specialPhase  =  -1;
											phaseTimer    = 0;
											attackCooldown = attacks[attackIndex * 17 + 3];
										}
										break;
									default:
										break;
								}
								stateComplete = false;
								break behaviour;
							}
							// ── Special 8: aimed bomb ─────────────────────────────────────
							case 8: {
								// Special 8 leaves attackCooldown alone, so regular volleys keep
								// firing during it.
								switch (specialPhase) {
									case -1:
										specialAttack = 8;
										specialPhase  = 0;
										phaseTimer    = AdMidlet.randomRange( 1000 , 2000 );
										moveLimit  = 0;
										break;
									case 0:
										phaseTimer -= 30;
										if (phaseTimer <= 0) {
											specialPhase = 1;
											AdMidlet.playSound( 21 );
										}
										break;
									case 1:
										// Fire the bomb at the camera from the current position.
										Effect.spawn(posX, posY, GameState.constants[17], this, orientation, 1, 0, -1, depth - 1, this, true, GameState.player);
										phaseTimer   = AdMidlet.randomRange( 1000 , 2000 );
										specialPhase = 2;
										break;
									case 2:
										phaseTimer -= 30;
										if (phaseTimer <= 0) {
											specialAttack = -1;
											specialPhase = -1;
											phaseTimer   = 0;
										}
										break;
									default:
										break;
								}
								stateComplete = false;
								break behaviour;
							}
							// ── Special 9: radial bursts ──────────────────────────────
							case 9: {
								switch (specialPhase) {
									case -1:
										// Initialise: attach matching followers to weaponB.
										specialAttack = 9;
										specialPhase  = 0;
										if (weaponB != null) {
											phaseTimer = weaponB.getLength();
											int target = weaponB.getTargetId();
											for (int partCount = followers.size() , i = 0 ; i < partCount ; ++i) {
												Turret part = (Turret) followers.elementAt(i);
												if (part.spriteId == target) {
													part.setView(weaponB);
												}
											}
										} else {
											phaseTimer = AdMidlet.randomRange( 750 , 1000 );
										}
										attackCooldown = Integer.MAX_VALUE;
										moveLimit   = 0;
										break;
									case 0:
										phaseTimer -= 30;
										if (phaseTimer <= 0) {
											specialPhase = 1;
											phaseTimer   = AdMidlet.randomRange( 750 , 1000 );
										}
										break;
									case 1:
										// First radial burst (offset 0°).
										fireBurst( GameState.constants[18] , 0 );
										phaseTimer   = AdMidlet.randomRange( 750 , 1000 );
										specialPhase = 2;
										break;
									case 2:
										// Second radial burst (offset 5°) after a random delay.
										phaseTimer -= 30;
										if (phaseTimer <= 0) {
											fireBurst( GameState.constants[18] , 5 );
											specialPhase = 3;
											phaseTimer   = AdMidlet.randomRange( 750 , 1000 );
										}
										break;
									case 3:
										// Restore attack cooldown and reset.
										phaseTimer -= 30;
										if (phaseTimer <= 0) {
											specialAttack = -1;
											specialPhase = -1;
											phaseTimer   = 0;
											attackCooldown = attacks[attackIndex * 17 + 3];
										}
										break;
									default:
										break;
								}
								stateComplete = false;
								break behaviour;
							}
							default:
								break;
						}
					}
				}
				
				// ── Normal movement / behaviour state machine ──────────────────────
				states:
				switch (state) {
					case 0: {
						// ── State 0: descend and patrol ───────────────────────────────
						// Moves in until aggroPercent of spanHeight is on screen, then
						// wanders left and right until its timer runs out, then leaves.
						switch (subState) {
							case -1:
								state     = 0;
								subState  = 0;
								// 1000-2000 ms is about 34 to 67 ticks of waiting before the enemy
								// enters.
								stateTimer = AdMidlet.randomRange(1000, 2000);
								// -5120 world units is -160 px.
								posX = -5120;
								stateComplete = false;
								break states;
							case 0:
								stateTimer -= 30;
								if (stateTimer <= 0) {
									enterFrom( 256 );
									orientation    = 180;
									targetFacing = 180;
									moveLimit = moveSpeed;
									subState = 1;
								}
								stateComplete = false;
								break states;
							case 1: {
								moveLimit = moveSpeed;
								// Stops once screenHeight minus the camera-relative y in pixels reaches
								// aggroPercent of spanHeight. Example: screenHeight 320, spanHeight
								// 100 and aggroPercent 50 stop it at a relative y of 270 px or
								// less.
								if (GameState.screenHeight - ( posY - GameState.cameraY << 5 >> 10 ) >= spanHeight * aggroPercent / 100) {
									subState = 102;
									stateTimer = AdMidlet.randomRange(2000, 4000);
									turnTimer = 500;
									if (AdMidlet.randomInt( 2 ) == 0) {
										targetFacing = 90;
									} else {
										targetFacing = 270;
									}
								}
								stateComplete = false;
								break states;
							}
							case 3:
								// Leaving: done once below the bottom edge.
								moveLimit = moveSpeed;
								// Exits once y is more than screenHeight plus one sprite height (in
								// pixels) past the camera.
								if (posY > GameState.cameraY + (GameState.screenHeight + AdMidlet.table[spriteId * 15 + 5] << 10) / 32) {
									stateTimer = 0;
									subState  = -1;
									state     = -1;
									moveLimit = 0;
									break;
								}
								stateComplete = false;
								break states;
							case 102:
								// Patrol: turn around at the level edges or every turnTimer ms.
								moveLimit = moveSpeed;
								// While paused the patrol timer freezes, so the patrol lasts until
								// the enemy is unpaused or a phase change is pending. Turning
								// still continues.
								if (!paused) {
									stateTimer -= 30;
								}
								if (stateTimer > 0 && !attackPending
										&& posY <= GameState.cameraY + (GameState.screenHeight + AdMidlet.table[spriteId * 15 + 5] << 10) / 32) {
									// If x >> 10 falls outside 0..level.getWidth() the enemy turns
									// at once, toward the middle: heading 90 in the left half, 270
									// in the right half.
									int col = posX >> 10;
									turnTimer -= 30;
									if (turnTimer <= 0 || col < 0 || col > GameState.level.getWidth()) {
										if (col < GameState.level.getWidth() >> 1) {
											targetFacing = 90;
										} else {
											targetFacing = 270;
										}
										turnTimer = 500;
									}
								} else {
									// A heading within ±20° of 0, wrapped into 0..359; -15 becomes
									// 345.
									int heading = AdMidlet.randomRange( -20 , 20 );
									if (heading < 0) {
										heading += 360;
									}
									targetFacing = heading;
									subState = 3;
								}
								stateComplete = false;
								break states;
							default:
								break;
						}
						stateComplete = true;
						break;
					}
					case 1: {
						// ── State 1: rush ─────────────────────────────────────────────
						// Crosses the screen at 2× moveSpeed.
						switch (subState) {
							case -1:
								stateTimer = AdMidlet.randomRange(1000, 2000);
								state = 1;
								subState = 0;
								posX = -5120;
								stateComplete = false;
								break states;
							case 0:
								stateTimer -= 30;
								if (stateTimer <= 0) {
									enterFrom( 256 );
									orientation    = 180;
									targetFacing = 180;
									// The rush states move at twice moveSpeed.
									moveLimit = moveSpeed << 1;
									subState = 1;
								}
								stateComplete = false;
								break states;
							case 1:
								moveLimit = moveSpeed << 1;
								// Finishes only once the enemy is above the camera and
								// isOnScreen() has turned false.
								if (posY < GameState.cameraY && !isOnScreen()) {
									stateTimer = 0;
									subState  = -1;
									state     = -1;
									moveLimit = 0;
									break;
								}
								stateComplete = false;
								break states;
							default:
								break;
						}
						stateComplete = true;
						break;
					}
					case 2: {
						// ── State 2: diagonal rush ────────────────────────────────────
						// Crosses the screen at 2× speed, angled toward the screen centre.
						switch (subState) {
							case -1:
								stateTimer = AdMidlet.randomRange(1000, 2000);
								state = 2;
								subState = 0;
								posX = -5120;
								stateComplete = false;
								break states;
							case 0:
								stateTimer -= 30;
								if (stateTimer <= 0) {
									enterFrom( 3 );
									// The heading tilts toward the screen middle: 140-160 from the
									// left half, 200-220 from the right half.
									if (posX < GameState.cameraX + ( GameState.screenWidth >> 1 << 10 ) / 32) {
										targetFacing = AdMidlet.randomRange(140, 160);
									} else {
										targetFacing = AdMidlet.randomRange(200, 220);
									}
									orientation   = 180;
									moveLimit = moveSpeed << 1;
									subState = 1;
								}
								stateComplete = false;
								break states;
							case 1:
								moveLimit = moveSpeed << 1;
								if (posY < GameState.cameraY && !isOnScreen()) {
									stateTimer = 0;
									subState  = -1;
									state     = -1;
									moveLimit = 0;
									break;
								}
								stateComplete = false;
								break states;
							default:
								break;
						}
						stateComplete = true;
						break;
					}
					case 3: {
						// ── State 3: charge ───────────────────────────────────────────
						// Crosses the screen at 2× speed in the opposite direction.
						switch (subState) {
							case -1:
								stateTimer = AdMidlet.randomRange(1000, 2000);
								state = 3;
								subState = 0;
								posX = -5120;
								stateComplete = false;
								break states;
							case 0:
								stateTimer -= 30;
								if (stateTimer <= 0) {
									enterFrom( 512 );
									targetFacing   = 0;
									orientation = 180;
									moveLimit = moveSpeed << 1;
									subState = 1;
								}
								stateComplete = false;
								break states;
							case 1:
								moveLimit = moveSpeed << 1;
								// This exit uses screenHeight without adding the sprite height.
								if (posY > GameState.cameraY + (GameState.screenHeight << 10) / 32) {
									stateTimer = 0;
									subState  = -1;
									state     = -1;
									moveLimit = 0;
									break;
								}
								stateComplete = false;
								break states;
							default:
								break;
						}
						stateComplete = true;
						break;
					}
					case 4: {
						// ── State 4: enter and fire ───────────────────────────────────
						// Moves in, fires a triple shot, then leaves.
						switch (subState) {
							case -1:
								stateTimer = AdMidlet.randomRange(1000, 2000);
								state = 4;
								subState = 0;
								stateComplete = false;
								break states;
							case 0:
								stateTimer -= 30;
								if (stateTimer <= 0) {
									enterFrom( 256 );
									orientation    = 180;
									targetFacing = 180;
									moveLimit = moveSpeed;
									subState = 1;
								}
								stateComplete = false;
								break states;
							case 1: {
								moveLimit = moveSpeed;
								// Same stop test as state 0, but here the enemy holds still to
								// fire.
								if (GameState.screenHeight - ( posY - GameState.cameraY << 5 >> 10 ) >= spanHeight * aggroPercent / 100) {
									moveLimit = 0;
									subState = 2;
								}
								stateComplete = false;
								break states;
							}
							case 2:
								// Fire a triple shot at slight angle variations.
								Shape.spawnShape(4096, 15, orientation - AdMidlet.randomRange(10, 30), 0, depth - 1);
								Shape.spawnShape(4096, 15, orientation, 0, depth - 1);
								Shape.spawnShape(4096, 15, orientation + AdMidlet.randomRange(10, 30), 0, depth - 1);
								stateTimer = AdMidlet.randomRange(1000, 2000);
								subState = 103;
								stateComplete = false;
								break states;
							case 4:
								moveLimit = moveSpeed;
								if (posY > GameState.cameraY + (GameState.screenHeight + AdMidlet.table[spriteId * 15 + 5] << 10) / 32) {
									stateTimer = 0;
									subState  = -1;
									state     = -1;
									moveLimit = 0;
									break;
								}
								stateComplete = false;
								break states;
							case 103:
								// After firing, pick a random heading and leave.
								stateTimer -= 30;
								if (stateTimer <= 0) {
									int heading = AdMidlet.randomRange( -20 , 20 );
									if (heading < 0) {
										heading += 360;
									}
									targetFacing = heading;
									subState = 4;
								}
								stateComplete = false;
								break states;
							default:
								break;
						}
						stateComplete = true;
						break;
					}
					case 5: {
						// ── State 5: arc circle ───────────────────────────────────────
						// Enters at the level centre, traces one to three circular arcs,
						// then leaves.
						switch (subState) {
							case -1:
								stateTimer = AdMidlet.randomRange(1000, 2000);
								state = 5;
								subState = 0;
								stateComplete = false;
								break states;
							case 0:
								stateTimer -= 30;
								if (stateTimer <= 0) {
									enterFrom( 256 );
									// Half the level width, in the same scale that state 0
									// compares x >> 10 against.
									posX = GameState.level.getWidth() << 10 >> 1;
									orientation   = 180;
									targetFacing   = 180;
									moveLimit = moveSpeed;
									subState = 1;
								}
								stateComplete = false;
								break states;
							case 1: {
								int dist = (posY - GameState.cameraY << 5 >> 10) - (AdMidlet.table[190 * 15 + 5] + ( AdMidlet.table[6 * 15 + 5] >> 1 ));
								moveLimit = moveSpeed;
								if (dist <= GameState.screenHeight >> 1) {
									moveLimit = 0;
									subState = 2;
									// One to three arcs.
									arcCount = AdMidlet.randomInt(3) + 1;
								}
								stateComplete = false;
								break states;
							}
							case 2:
								// Choose orbit direction at random and set arc geometry.
								orbitDirection = AdMidlet.randomInt(2);
								if ( orbitDirection == 1 ) {
									targetAngle = AdMidlet.randomRange( 320 , 350 );
									angle = 0;
								} else {
									targetAngle = AdMidlet.randomRange(0, 40);
									angle = 360;
								}
								stepCount = 0;
								radius    = AdMidlet.randomRange(1024, 2048);
								originX     = posX;
								// The orbit centre lies one radius from the current position along
								// y.
								originY     = posY - radius;
								subState = 103;
								// A radius of 1024..2048 gives radius*100/1024 of 100..200, so
								// angleStep is 4 down to 2 degrees per tick and never divides by
								// zero. Example: radius 1536 gives 150, so 2.
								angleStep = 400 / ( radius * 100 / 1024 );
								stateComplete = false;
								break states;
							case 4:
								moveLimit = moveSpeed;
								if (posY < GameState.cameraY && !isOnScreen()) {
									stateTimer = 0;
									subState  = -1;
									state     = -1;
									moveLimit = 0;
									break;
								}
								stateComplete = false;
								break states;
							case 103:
								// Orbit movement: step along the arc until the target angle is reached.
								if (posY > GameState.cameraY + (GameState.screenHeight + AdMidlet.table[spriteId * 15 + 5] << 10) / 32) {
									stateTimer = 0;
									subState = -1;
									state = -1;
									moveLimit = 0;
									break;
								}
								// The plain break sets stateComplete, so the pending phase change
								// is applied this tick and the enemy leaves through sub-state 4.
								if (attackPending) {
									subState = 4;
									break;
								}
								if (orbitDirection == 1) {
									angle += angleStep;
									if (angle >= targetAngle) {
										arcCount -= 1;
										if (arcCount > 0) {
											subState = 2; // more arcs to trace
										} else {
											subState = 4; // done: leave the screen
										}
										stateComplete = false;
										break states;
									}
								} else {
									angle -= angleStep;
									if (angle <= targetAngle) {
										arcCount -= 1;
										if (arcCount > 0) {
											subState = 2;
										} else {
											subState = 4;
										}
										stateComplete = false;
										break states;
									}
								}
								// Place the entity on the orbit circle at the current angle.
								int[] offset = AdMidlet.computeOffset( 0 , radius , angle );
								posX = originX + offset[0];
								posY = originY  + offset[1];
								stateComplete = false;
								break states;
							default:
								break;
						}
						stateComplete = true;
						break;
					}
					case 6: {
						// ── State 6: companion ────────────────────────────────────────
						// Hides this enemy, places the companion actor and repairs the
						// followers while the companion is on screen.
						switch (subState) {
							case -1: {
								// -10240 is -320 px; the body is moved aside while the companion
								// stands in.
								posX = -10240;
								moveLimit     = 0;
								state        = 6;
								subState     = 0;
								stateTimer   = 1;
								spawnTimer   = 1000;
								spawnPending = true;
								int target = GameState.cameraY + (GameState.screenHeight << 10) / 32 + 1024;
								// Finds an actor one screen height plus 32 px (1024 units) past
								// the camera; the companion takes that actor's position. findAt
								// must return an actor here.
								Prop prop = Prop.findAt( target );
								companion.posX = prop.posX;
								companion.posY = prop.posY;
								companion.burstCount = 100;
								companion.targetFacing   = 180;
								companion.moveLimit = 0;
								// If the actor found lies above the target line, the companion
								// stays inactive, stateTimer becomes 2 and idleCounter is lowered.
								if (prop.posY < target) {
									companion.active = false;
									stateTimer++;
									idleCounter--;
								} else {
									companion.active = true;
								}
								stateComplete = false;
								break states;
							}
							case 0: {
								// Every 1000 ms (about 34 ticks): while the followers are below
								// 100% and the companion is on screen, each follower heals 8,
								// capped at maxHp. At 100%, the companion's moveLimit rises by
								// 10 instead.
								spawnTimer -= 30;
								if (spawnTimer <= 0) {
									spawnTimer = 1000;
									if (getCompanionHealthPercent() < 100) {
										if (companion.isOnScreen()) {
											int partCount = followers.size();
											for (int i = 0; (i < partCount); i++) {
												Turret part = (Turret) followers.elementAt(i);
												part.hp += 8;
												if (part.hp > part.maxHp) {
													part.hp = part.maxHp;
												}
											}
										}
									} else {
										companion.moveLimit += 10;
									}
								}
								hitFlashTimer -= 30;
								// State 6 ends only when stateTimer is at or below zero, and this
								// case does not count it down.
								if (stateTimer <= 0) {
									companion.active = false;
									companion.burstCount = 0;
									stateTimer  = 0;
									subState = -1;
									state = -1;
									moveLimit    = 0;
									break;
								}
								stateComplete = false;
								break states;
							}
							default:
								break;
						}
						stateComplete = true;
						break;
					}
					default:
						stateComplete = true;
						break;
				}
			} else {
				stateComplete = true;
			}
		}
		// ── Advance to next attack entry or pick the next state ──────────────
		if (stateComplete) {
			if (attackPending) {
				attackIndex      += 1;
				int base = attackIndex * 17;
				int scriptId = attacks[base + 16];
				// The entry's script is not started while GameState.gameMode is 3.
				if (scriptId >= 0 && GameState.gameMode != 3) {
					ScriptRunner.startScript( scriptId , false );
					GameState.setState( 14 );
				}
				hasSpecialAttack = false;
				// Any positive weight in columns 11-13 enables specials, with the first one
				// delayed by constants[1].
				for (int column = 11; column <= 13; column++) {
					if (attacks[base + column] > 0) {
						hasSpecialAttack = true;
						specialTimer = GameState.constants[1];
						break;
					}
				}
				// Create or release the companion actor as this entry requires.
				if (attacks[base + 15] > 0) {
					// One companion is kept across consecutive entries that set the flag, and
					// released by the first entry that does not.
					if (companion == null) {
						companion = Prop.create( GameState.constants[27], (Prop) GameState.level.sprites.elementAt( 0 ) );
						companion.posX   = -5120;
						companion.engaged     = false;
						companion.active      = false;
						companion.dirty = true;
						companion.burstCount = 0;
						companion.reset();
					}
				} else {
					if (companion != null) {
						companion.alive = false;
						companion = null;
					}
				}
				// Clearing changingPhase here is what lets onHitBy damage the companion again.
				attackPending = false;
				changingPhase     = false;
				spawnPending  = false;
				moveLimit     = 0;
			} else {
				selection: {
					drawOffsetX = 0;
					drawOffsetY = 0;
					if (companion != null) {
						int companionHealth = getCompanionHealthPercent();
						// Respawn when a pending companion was not destroyed (idleCounter below 2)
						// or when follower health is gone, but only if the companion is still
						// enabled and below 100%.
						boolean needsRespawn = (spawnPending && idleCounter < 2) || (companionHealth <= 0);
						if ( ( needsRespawn ) && companion.alive && companionHealth < 100 ) {
							// subState is still -1 from the finished state, so state 6 starts with
							// its initialisation case.
							state = 6;
							break selection;
						}
						spawnPending = false;
						idleCounter = 0;
					}
					// Weighted roll over attacks[] entries 5–10 selects the next behaviour state (0–5).
					int roll = AdMidlet.randomInt(100) + 1;
					int acc = 0;
					int baseIdx = attackIndex * 17;
					int col = 5;
					int idx = 0;
					while (col <= 10) {
						if ((acc += attacks[baseIdx + col]) >= roll) {
							state = idx;
							break;
						}
						col++;
						idx++;
					}
				}
			}
		}
		// ── Movement wait / volley trigger (runs every frame) ────────────────
		if (moveTowardTarget( moveLimit )) {
			this.mode  = 0;
			this.target = null;
			ScriptRunner.releaseWait( 104 , this );
		}
		if (isOnScreen()) {
			// The next interval is drawn from the entry's [2]..[3] range.
			attackCooldown -= 30;
			if (attackCooldown <= 0) {
				fireAttack();
				int base = attackIndex * 17;
				attackCooldown = AdMidlet.randomRange( this.attacks[base + 2] , this.attacks[base + 3] );
			}
		}
		syncBounds();
	}
	
	// ═════════════════════════════════════════════════════════════════════════
	//  Render
	// ═════════════════════════════════════════════════════════════════════════
	
	/**
	 * Draws the enemy:
	 *
	 *  1. Overlay sprite (if any).
	 *  2. Line segments from chain nodes to the following node.
	 *  3. Shape renderer if present, else the body sprite.
	 *
	 * @param graphics  The MIDP graphics context.
	 */
	public final void paint(Graphics graphics) {
		updateDrawPos();
		if (overlaySpriteId >= 0) {
			// The overlay is offset by half the depth on both axes (22 px at depth 45). The facing
			// frame goes into bits 4 and up of the last argument.
			AdMidlet.drawSprite( graphics , screenX + (depth >> 1) , screenY + (depth >> 1) , overlaySpriteId , 0 , GameState.getFrame( orientation , overlaySpriteId ) << 4 );
		}
		// Reset the clip to full screen before drawing the chain lines.
		graphics.setClip( 0, 0, GameState.screenWidth, GameState.screenHeight );
		// Draw line segments for nodes whose type equals constants[31].
		int followerIdx = 0;
		// Chain nodes consume followers in order, so the n-th chain node draws from the n-th
		// follower. A chain node also reads the next node record as its end point, so it must not
		// be the last node.
		for (int n = 0; n < nodes.length; n += 5) {
			if ( nodes[n + 2] == GameState.constants[31] ) {
				Turret part = (Turret) followers.elementAt( followerIdx );
				followerIdx++;

				// Transform segment endpoints into screen space and draw a three-pixel-wide line.
				if (part.hp > 0) {
					int[] p1 = AdMidlet.computeOffset( nodes[n] , nodes[n + 1] , orientation );
					// Turret drawOffsetX/drawOffsetY are world units; << 5 >> 10 divides them by 32 into
					// pixels.
					int x1 = p1[0] + ( part.drawOffsetX << 5 >> 10 );
					int y1 = p1[1] + ( part.drawOffsetY << 5 >> 10 );
					int[] p2 = AdMidlet.computeOffset( nodes[n + 5] , nodes[n + 5 + 1] , orientation );
					int x2 = p2[0];
					int y2  = p2[1];
					// The middle line uses palette 0x20, with a line in 0x21 one pixel to each
					// side.
					graphics.setColor( GameState.palette[0x20] );
					graphics.drawLine( screenX + x1, screenY + y1, screenX + x2, screenY + y2 );
					graphics.setColor( GameState.palette[0x21] );
					graphics.drawLine( screenX + x1 + 1, screenY + y1, screenX + x2 + 1, screenY + y2 );
					graphics.drawLine( screenX + x1 - 1, screenY + y1, screenX + x2 - 1, screenY + y2 );
				}
				n += 5;
			}
		}
		// A shape renderer replaces the body sprite entirely.
		if (animation != null) {
			
			this.animation.draw( graphics , screenX , screenY);
			
			return;
		}
		// Draw the body sprite at the current facing.
		int frame = GameState.getFrame( orientation, spriteId ) << 4;
		AdMidlet.drawSprite( graphics , screenX, screenY, spriteId , 0 , frame );
	}
	
	// ═════════════════════════════════════════════════════════════════════════
	//  External event hooks
	// ═════════════════════════════════════════════════════════════════════════
	
	public final void wake() {
		signal( 1 );
	}
	
	/**
	 * Sets a runtime attribute on this enemy.
	 *
	 * @param type   The attribute type (1=moveLimit, 2=visible, 3=paused).
	 * @param value  The new attribute value.
	 */
	public final void setProperty( int type , int value ) {
		switch (type) {
			case 1:
				this.moveLimit = value;
				return;
			case 2:
				// Any value other than 1 hides the enemy.
				this.visible = ( value == 1 );
				return;
			case 3:
				this.paused = ( value == 1 );
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns the current health of the enemy as a percentage (0–100).
	 * If a companion is active, returns the companion's health instead.
	 */
	public final int getHealthPercent() {
		// With a companion this returns the companion's getHealth(); follower health is then
		// reported by getCompanionHealthPercent instead.
		if (companion != null) {
			return companion.getHealth();
		}
		int current = sumHealth( false );
		// Integer division would show a living enemy as 0%: 1 of 150 gives 0 and is reported as 1.
		// Total maxHp must be non-zero, or the division throws ArithmeticException.
		int pct = current * 100 / sumHealth( true );
		return ( pct != 0 || current <= 0 ) ? pct : 1;
	}
	
	/**
	 * Returns the followers' health as a percentage while a companion exists,
	 * or Integer.MIN_VALUE otherwise.
	 */
	public final int getCompanionHealthPercent() {
		if (companion != null) {
			int current = sumHealth( false );
			int pct = current * 100 / sumHealth( true );
			return ( pct != 0 || current <= 0 ) ? pct : 1;
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Called when the companion is hit.
	 * Applies damage to the companion unless a phase change is pending,
	 * spawns sparks and plays a hit sound.
	 */
	public final void onHitBy(Entity hitter) {
		// Requires a companion. Damage is ignored while a phase change is pending.
		if (!changingPhase) {
			companion.hitPoints -= hitter.damage;
			if (companion.hitPoints <= 0) {
				// An idleCounter of 2 blocks the spawnPending respawn path in updateLogic.
				idleCounter = 2;
				companion.engaged = false;
			}
		}
		hitFlashTimer = 250;
		// Spawn 3 sparks at random points inside the hitter's bounds.
		int x1 = hitter.posX - hitter.width;
		int x2 = hitter.posX + hitter.width;
		int y1 = hitter.posY - hitter.height;
		int y2 = hitter.posY + hitter.height;
		// Spark delays are random, up to 750, 500 and 250 ms respectively.
		for (int i = 2; i >= 0; i--) {
			Effect.spawn( AdMidlet.randomRange( x1, x2 ) , AdMidlet.randomRange( y1, y2 ) , GameState.constants[7] , null , 180 , 1 , AdMidlet.randomInt( 250 + i * 250 ) , -1, companion.depth + 1, null, false, null);
		}
		AdMidlet.playSound(23);
	}
	
	/** Returns true if a companion actor exists. */
	public final boolean hasCompanion() {
		if (companion != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Disables this enemy and all its followers.
	 */
	public final void deactivate() {
		alive = false;
		int count = followers.size();
		for (int i = 0; i < count; i++) {
			Turret part = (Turret) followers.elementAt( i );
			part.deactivate();
		}
	}
	
	// ═════════════════════════════════════════════════════════════════════════
	//  Internal helpers
	// ═════════════════════════════════════════════════════════════════════════
	
	/**
	 * Fires a volley from every turret node of type -2, using the shot count
	 * and timing of the current attack entry.
	 * If any node fired, all type-2 followers are attached to volleyAnimation.
	 */
	public final void fireAttack() {
		int idx = attackIndex;
		// attackIndex is -1 before the first phase change; entry 0 is used then.
		if (idx < 0) {
			idx = 0;
		}
		int base = idx * 17;
		int count = attacks[base + 1];
		// Delay step between the shots of one volley.
		int spread = attacks[base + 2] / ( count << 1 );
		boolean fired = false;
		for (int i = 0; i < nodes.length; i += 5) {
			// Only nodes with turret type -2 take part in regular volleys.
			if (nodes[i + 3] == -2) {
				int nx = nodes[i];
				int ny = nodes[i + 1];
				int nt = nodes[i + 2];
				int[] pos = AdMidlet.computeOffset( nx , ny , orientation );
				int sx = posX + ( pos[0] << 10 ) / 32;
				int sy = posY - ( pos[1] << 10 ) / 32;
				// If the enemy moves faster than the effect value, use 1.5× moveLimit instead.
				int range = Effect.getAttribute( nt , 1 );
				// Example: moveLimit 40 and duration 30 give a range of 60.
				if (moveLimit > range && range > 0) {
					range = moveLimit + ( moveLimit >> 1 );
				}
				// Randomly jitter the firing angle within the node's angular spread.
				int angleOff = nodes[i + 4];
				// The jitter is drawn once per node per volley, so all shots from a node share one
				// heading.
				angleOff = AdMidlet.randomRange( -angleOff , angleOff );
				for (int k = 0; k < count; k++) {
					Effect.spawn( sx , sy , nt , this , orientation + angleOff , 1 , k * spread , range , depth - 1 , this , true , null );
				}
				fired = true;
			}
		}
		if ( fired && volleyAnimation != null) {
			int size = followers.size();
			for (int k = 0; k < size; k++) {
				Turret part = (Turret) followers.elementAt( k );
				if (part.type == 2) {
					part.setView( volleyAnimation );
				}
			}
		}
	}
	
	/**
	 * Fires all turret nodes of the given type in a radial burst,
	 * one projectile every 25 degrees from startAngle.  Used by special attack 9.
	 */
	private void fireBurst( int type , int startAngle ) {
		int spawnDepth = depth + 1;
		int nodeCount = nodes.length / 5;
		for (int k = 0; k < nodeCount; k++) {
			int n = k * 5;
			if (type == nodes[n + 2]) {
				int[] pos = AdMidlet.computeOffset( nodes[n] , nodes[n + 1] , orientation );
				int sx = posX + ( pos[0] << 10 ) / 32;
				int sy = posY - ( pos[1] << 10 ) / 32;
				// Starting at 5 gives 5, 30, … 355, also 15 shots.
				for (int a = startAngle; a < 360; a += 25) {
					Effect.spawn( sx , sy , type , this , a , 1 , 0 , -1 , spawnDepth , this , true , null );
				}
			}
		}
	}
	
	/**
	 * Sums the current or maximum health of all followers.
	 * @param max  true = sum maxHp, false = sum current health.
	 */
	private int sumHealth( boolean max ) {
		int count = followers.size();
		int total = 0;
		for (int i = 0; i < count; i++) {
			if (max) {
				total += ( (Turret) followers.elementAt(i) ).maxHp;
			} else {
				total += ( (Turret) followers.elementAt(i) ).hp;
			}
		}
		return total;
	}
	
	/**
	 * Resets all mutable state to the idle baseline and restores the followers.
	 */
	public final void reset() {
		active           = false;
		alive            = true;
		moveLimit     = 0;
		attackIndex          = -1;
		flags             = 0;
		stateTimer        = 0;
		subState      = -1;
		state         = -1;
		specialAttack = -1;
		specialPhase  = -1;
		phaseTimer    = 0;
		companion     = null;
		int size = followers.size();
		for (int i = 0; i < size; i++) {
			Turret part = (Turret) followers.elementAt(i);
			// Remove the owner's depth added in spawn().
			part.depth -= part.owner.depth;
			part.hp = part.maxHp;
			part.alive  = true;
		}
	}
	
}
