/**
 * Drives the player-controlled object each frame: update handles blinking and calls updateFrame.
 * updateFrame first applies any command held in the static state through updateState, then runs
 * the handler for the current action group (walking, shooting, melee, bomb throw, riding,
 * reloading, level-up). Handlers return to idle through resetState or reset. placeCamera picks a
 * target from drawList and sets aimX/aimY, which the fire handlers then use when they spawn
 * objects. applyLevel loads per-level stats from statTable and, in game state 4, steps the
 * attackStep sequence together with action 62.
 */
public final class PlayerCharacter extends GameObject
{
	public static final byte[] speedTable = new byte[] {5, 10, 20, 40};
	/**
	 * Five bytes per level: max health, refills, bombs, max charges and energy units (times 50).
	 * For level 2, i is 10, giving health 32, refills 6, bombs 7, charges 7 and energy 200.
	 */
	public static final byte[] statTable = new byte[] {24, 3, 3, 3, 1, 28, 5, 5, 5, 2, 32, 6, 7, 7, 4, 36, 10, 10, 10, 6, 40, 15, 15, 15, 10};
	public static boolean grounded;
	/**
	 * Level-up progress: 1 waits for an idle frame, 2 runs action 62, and 3 is set just before the
	 * stats are applied, which then sets it back to 0.
	 */
	public static int attackStep;
	
	/**
	 * Action number rounded down to its group; the switch in updateFrame keys on it.
	 */
	static int actionState;
	
	/**
	 * Frame of the last extra-weapon shot; because it is static, the 15-frame limit in handleExtra
	 * is shared by every instance.
	 */
	protected static int lastHitTime;
	@Override
	public final void update()
	{
		super.update();
		// A linked player is always shown; otherwise, while flashTimer runs, the player is visible
		// on even ticks only.
		if(linked != null)
			visible = true;
		else if(GameCanvas.flashTimer > 0)
			visible = (GameCanvas.flashTimer & 1) == 0;
		else visible = true;
		if(linked == null)
		{
			updateFrame();
		}
	}
	public static final void applyLevel()
	{
		// When linked, only the linked object's health is refilled and no stats are loaded.
		if(linked != null)
			linked.health = linked.maxHealth;
		else 
		if(GameCanvas.state == 4)
		{
			// The first call only marks the sequence; updateFrame sees attackStep 1 on the next
			// idle frame and calls back with 2.
			if(attackStep <= 1)
			{
				attackStep = 1;
				hero.resetState();
				return;
			} else
			if(attackStep == 2)
			{
				// Starts the 41-frame action 62 sequence; fullRedraw stays off and the hero is the
				// side sprite until countdown reaches 0.
				hero.setAction(62, 0);
				hero.countdown = 41;
				GameCanvas.fullRedraw = false;
				GameCanvas.sideSprite = hero;
				return;
			}
		}
		attackStep = 0;
		// Reached with attackStep 0 or 3, or outside game state 4.
		int i = level * 5;
		hero.health = (hero.maxHealth = statTable[i + 0]);
		maxRefills = hero.refills = statTable[i + 1];
		// This test uses GameCanvas.level, not this class's level; only the cap becomes 5, and
		// current refills keep the table value.
		if(GameCanvas.level == 4 || GameCanvas.level == 6)
			maxRefills = 5;
		maxBombs = hero.bombs = statTable[i + 2];
		maxCharges = statTable[i + 3];
		// A negative charges or energy value is kept; only non-negative ones are refilled.
		if(charges >= 0)
			charges = maxCharges;
		maxEnergy = statTable[i + 4] * 50;
		if(energy >= 0)
			energy = maxEnergy;
		GameCanvas.drawMode = 3;
	}
	private final void updateState()
	{
		if(state == 4)
		{
			// Heads for the target's slot; slot offsets are shifted by 8 to match position units.
			target = cursor.target;
			destX = target.posX + (slotOffsets[target.slot * 2] << 8);
			destY = target.posY + (slotOffsets[(target.slot * 2) + 1] << 8);
		} else
		if(state == 3 || state == 10)
		{
			// States 3 and 10 toggle grounded: the first command sets it, the next clears the
			// command and resets if group 10 was running.
			if(grounded)
			{
				if( actionState == 10)
					reset();
				state = 0;
			} else
			{
				reset();
				grounded = true;
			}
		} else
		if(state == 2)
		{
			// Cancel: groups 0, 5 and wading 45 keep running; any other group resets.
			if(actionState > 5 && actionState != 45)
				reset();
			target = null;
		} else
		if(state == 1)
		{
			velX = 0;
			velY = 0;
			if(!busy)
				busy = true;
		} else if(state == 7)
		{
			resetState();
			busy = false;
			grounded = false;
			// Action 25 is the throw handled in case 25, which spawns a type 9 object and uses a
			// bomb.
			setAction(25, 1);
		}
		return;
	}
	private final void updateFrame()
	{
		// The death path returns early, so state is not cleared on these frames; the sound plays
		// only at step 0, tick 1.
		if(health <= 0)
		{
			if(sprite == GameCanvas.anims[15])
			{
				weapon = 0;
				if(action != 0)
					setAction(0, 1);
			} else if(action != 59)
				setAction(59, 1);
			if(target != null && target.type == 7)
				target.detach();
			if(animStep == 0 && animTick == 1)
				GameCanvas.playSound(2);
			GameCanvas.levelEnding = true;
			target = null;
			busy = false;
			destX = posX;
			destY = posY;
			alive = false;
			return;
		}
		// Up to actionBounds[2] actions group in fives, the next range in threes counted from
		// actionBounds[2] + 1, the rest stand alone. Action 13 maps to 10 when actionBounds[2] is
		// at least 13.
		if(action <= actionBounds[2])
			actionState = action / 5 * 5;
		else if(action <= actionBounds[3])
			actionState = actionBounds[2] + 1 + (action - actionBounds[2] - 1) / 3 * 3;
		else actionState = action;
		if(state != 0)
			updateState();
		switch(actionState)
		{
			case 0:
			case 45:
				// Idle with attackStep 1 starts the level-up: timeMark becomes frameCount minus
				// the stored mark and applyLevel runs with attackStep 2.
				if(attackStep == 1)
				{
					timeMark = GameCanvas.frameCount - timeMark;
					attackStep = 2;
					applyLevel();
					break;
				}
				// Auto reload needs an empty clip, a refill left and no pending command.
				if(ammo <= 0 && refills > 0 && state == 0)
				{
					setAction(53, 0);
					break;
				}
				// falls through into the walking logic
			case 5:
				// Groups 0, 45 and 5 arrive here. When armed or busy, placeCamera picks a target;
				// a type 2 target, or type 5 in action 18, within 5120 gets a melee (action 15)
				// instead of a shot.
				if((grounded && state != 10) || busy)
				{
					placeCamera(false);
					if(target != null && (target.type == 2 || target.type == 5 && target.action == 18) && distanceTo(target.posX, target.posY) <= 5120)
					{
						faceTowards(target.posX, target.posY, true);
						setAction(15, 0);
						break;
					}
				}
				// Grounded picks the throw for state 10, else action 40 for weapon 1 or 10
				// otherwise; busy with ammo left repeats the shot.
				if(grounded)
				{
					if(state == 10)
						setAction(25, 1);
					else setAction(weapon == 1 ? 40 : 10, 1);
				}
				else if(busy && hero.ammo > 0)
					setAction(10, 0);
				else
				{
					if(GameCanvas.cheatShow && actionState == 0)
					{
						// With cheatShow on while idle, 4 self-damage and a type 11 object 3072
						// above come at most once per 31 frames; savedX holds the frame of the
						// last one.
						if(GameCanvas.frameCount - savedX > 30)
						{
							savedX = GameCanvas.frameCount;
							takeDamage(this, 4);
							temp = spawn(11, 0, 0);
							temp.posX = posX;
							temp.posY = posY - 3072;
							temp = null;
						}	
					} else 
						savedX = GameCanvas.frameCount;
					// Walks while a cancel is pending or the destination isn't reached; standing
					// exactly on a type 7 target's slot enters it; otherwise idle is restored
					// after walking or when direction and facing differ.
					if(state == 2 || posX != destX || posY != destY)
					{
						walkTo(destX, destY);
						setAction(5, 0);
						// setAction changed action, so the group is recomputed for the wading
						// check below.
						actionState = action / 5 * 5;
					} else if(target != null && target.type == 7 && target.posX + (slotOffsets[target.slot * 2] << 8) == posX && target.posY + (slotOffsets[(target.slot * 2) + 1] << 8) == posY)
						target.enter(this);
					else if(actionState == 5 || direction != facing)
						resetState();
					int map;
					// Positions shift by 11 to tile coordinates; tiles 1 and 2 switch idle to
					// wading action 45.
					if(actionState == 0 && ((map = GameCanvas.tileAt(posX >> 11, posY >> 11)) == 2 || map == 1))
						setAction(45, 0);
				}
			break;
			case 10:
				// Weapon 2 spends energy through handleRevive instead of ammo.
				if(grounded && weapon == 2)
				{
					placeCamera(false);
					 handleRevive();
					break;
				}
				if(ammo <= 0)
				{
					target = null;
					busy = false;
					resetState();
					break;   
				}
				handleAttack();
			break;
			case 15:
				// The melee hit lands once, at the end of the animation, for 200 damage.
				if(animDone)
				{
					if(target != null)
					{
						target.takeDamage(this, 200);
						target = null;
					}   
					busy = false;
					grounded = false;
					resetState();
				}
			break;
			case 20:
			case 50:
				if(animDone)
				{
					resetState();
					grounded = false;
					busy = false;
				}
			break;
			case 25:
				// Parts hold byte pairs, so the bomb leaves two steps before the last step, on
				// tick 0; the aim is the target's bounds centre, the sum of the bounds shifted by
				// 7.
				if(animStep == sprite.parts[action].length / 2 - 2 && animTick == 0)
				{
					placeCamera(true);
					if(target != null)
					{
						aimX = target.posX + (target.bounds[0] + target.bounds[2] << 7);
						aimY = target.posY + (target.bounds[1] + target.bounds[3] << 7);
					}
					recoil(512);
					spawn(9, 0, 0);
					--bombs;
					hero.target = null;
				}
				if(animDone)
				{
					resetState();
					grounded = false;
					savedY = 0;
				}
			break;
			case 30:
				// Keys in mask 4112 leave the carrier; otherwise the player copies its facing and
				// sits on its slot each frame.
				if((GameCanvas.pressedKeys & 4112) != 0)
					target.detach();
				else
				{
					facing = target.direction;
					posX = target.posX + (slotOffsets[target.slot * 2] << 8);
					posY = target.posY + (slotOffsets[(target.slot * 2) + 1] << 8);
					target.carry();
				}
			break;
			case 35:
				// Odd (diagonal) directions leave velocity unchanged.
				switch(direction)
				{
					case 0:
						velY = -512;
					break;
					case 2:
						velX = 512;
					break;
					case 4:
						velY = 512;
					break;
					case 6:
						velX = -512;
					break;
				}
				if(animDone)
				{
					resetState();
					grounded = false;
					busy = false;
				}
			break;
			case 40:
				handleExtra();
			break;
			case 53:
				busy = true;
				if(!effectSpawned)
				{
					spawn(13, 4, 1);
					effectSpawned = true;
				}
				if(ammo <= 0)
				{
					// An empty clip becomes 30; a refill is spent only when status is 0.
					ammo = 30;
					if(status == 0)
						--refills;
				}
				if(animDone)
				{
					effectSpawned = false;
					busy = false;
					resetState();
				}
			break;
			case 62:
				// At 40 the effect spawns 8192 above the hero, at 25 the stats are applied, at 0
				// normal drawing returns and a type 7 target is ridden again.
				if(countdown == 40)
				{
					attached = null;
					hero.effect = spawn(13, 6 + level - 1, 40);
					hero.effect.posX = hero.posX;
					hero.effect.posY = hero.posY - 8192;
					hero.effect.setAction(6 + level - 1, 0);
				} else if(countdown == 25)
				{
					attackStep = 3;
					applyLevel();
					hero.effect.setAction(6 + level, 0);
				} else if(countdown == 0)
				{
					timeMark = GameCanvas.frameCount - timeMark;
					hero.effect.shown = false;
					resetState();
					GameCanvas.pausedFlag = false;
					GameCanvas.fullRedraw = true;
					GameCanvas.sideSprite = null;
					if(target != null && target.type == 7)
						setAction(30, 0);
				}
				if(countdown > 25)
				{
					// spriteBlob rises 1024 per frame; at countdown 31 it is 9216 above the
					// player's origin-relative position.
					if(countdown > 30)
					{
						GameCanvas.spriteBlob.posX = posX - originX;
						GameCanvas.spriteBlob.posY = posY - originY - (40 - countdown) * 1024;
					}
					GameCanvas.spriteBlob.setAction(11, 1);
				} else
				{
					if(countdown >= 5)
					{
						// The effect slides from about goalX - 256 at countdown 25 (offset 20d) to
						// posX at countdown 5.
						int d = (goalX - (posX + 256)) / 20;
						hero.effect.posX = posX + d * (countdown - 5);
					}
					if(GameObject.hero.countdown % 2 == 0)
						GameCanvas. drawMode = 3;
				}
			break;
		}
		// Clears the command so each one is handled on one frame only.
		state = 0;
	}
	private final void handleAttack()
	{
		busy = true;
		if(animStep == 1)
		{
			spawn(10, 0, 6);
			// A retreating Mover target walks back to its saved position when both coordinates are
			// at least 8 and differ from its own; otherwise the player faces the leader (or its
			// own position) and the target takes action 30.
			if(null != target && 2 == target.type && ((Mover)target).retreats)
			{
				if(target.savedX >= 8L && target.savedY >= 8L && (target.posX != target.savedX && target.posY != target.savedY ))
				{
					target.destX = (int)target.savedX;
					target.destY = (int)target.savedY;
					target.setAction(5, 0);
				}
				else
				{
					GameObject leader = (((Mover)target).leaderIndex > 0) ? GameCanvas.actors[((Mover)target).leaderIndex] : (GameObject)null;
					if(null != leader ) 
						faceTowards(leader.posX, leader.posY, true);
					else
						faceTowards(posX, posY, true);
					target.setAction(30, 1);
				}
			}
			fireEffect();
			target = null;
			--ammo;
		}
		if(animDone)
		{
			// Holding (state 1) re-aims and chains another shot; otherwise the player returns to
			// idle.
			if(state == 1)
			{
				placeCamera(false);
				setAction(10, 0);
			} else
			{
				resetState();
				busy = false;
			}
		}
	}
	private final void handleExtra()
	{
		busy = true;
		if(animStep == 1)
		{
			// Using the last charge calls endLife, which drops the weapon to 0.
			if(lastHitTime + 15 < GameCanvas.frameCount)
			{
				lastHitTime = GameCanvas.frameCount;
				recoil(512);
				spawn(10, 4, 6);
				GameCanvas.playSound(3);
				fireEffect();
				--charges;
				if(charges == 0)
				{
					endLife();
					return;
				}
			}
		}
		if(animDone)
		{
			resetState();
			grounded = false;
			busy = false;
		}
	}
	public static int reviveCount;
	private final void handleRevive()
	{
		int fx, fy;
		setAction(10, 0);
		// Acts only while the carried object carries nothing. Each call spends one energy; after
		// 20 uses, or with negative energy, reset clears reviveCount, and energy 0 ends the
		// weapon.
		if(carried.carried == null)
		{
			if(energy > 0 && reviveCount < 20)
			{
				// fireEffect runs only on the second use.
				if(1 == reviveCount) fireEffect();
				if(target == null)
				{
					fx = cursor.posX;
					fy = cursor.posY;
				} else
				{
					fx = target.posX;
					fy = target.posY;
				}
				aimX = fx;
				aimY = fy;
				spawn(10, 8, 6);
				energy--;
				reviveCount++;
			} else
			if(energy == 0)
				endLife(); 
			else
				reset();
		}
	}
	public final void resetState()
	{
		direction = facing;
		velX = 0;
		velY = 0;
		destX = posX;
		destY = posY;
		// Idle is wading action 45 when isWading holds, else 0.
		actionState = isWading() ? 45 : 0;
		setAction(actionState, 0);
	}
	final void endLife()
	{
		weapon = 0;
		reset();
	}
	final void reset()
	{
		grounded = false;
		busy = false;
		resetState();
		reviveCount = 0;
	}
	public static byte level;
	public static byte state;
	/**
	 * Two corner codes per direction: code 0 takes bounds[0], bounds[1]; 1 takes bounds[2],
	 * bounds[1]; 2 takes bounds[2], bounds[3]; 3 takes bounds[0], bounds[3].
	 */
	private static final byte[] dirOffsets = new byte[] {0, 1, 0, 2, 1, 2, 1, 3, 3, 2, 0, 2, 0, 3, 1, 3};

	@Override
	public final void render(int camX, int camY)
	{
		super.render(camX, camY);
		if(carried != null)
			carried.sprite.draw(frame, (posX >> 8) - (camX >> 8), (posY >> 8) - (camY >> 8) + 20, flipX, flipY);
		if((status == 2 || status == 4) && health > 0)
			drawMarker(16, 3, 8, 20);
	}

	/**
	 * Signed distance of the target point from the line through p1 and p2: a*x + b*y + c divided
	 * by the length of (a, b), read from distanceTo at posX + a, posY + b; a zero length returns
	 * 0.
	 */
	private final int projectDistance(int targetX, int targetY, int p1x, int p1y, int p2x, int p2y)
	{
		int a = p2y - p1y, b = p1x - p2x, c = p2x * p1y - p1x * p2y; 
		int afterDist;
		if((afterDist = distanceTo(a + posX, b + posY)) == 0)
			return 0;
		return (a * targetX + b * targetY + c) / afterDist;
	}

	/**
	 * Chooses target and aimX/aimY: the aim starts on the player-to-cursor line at range dist, and
	 * objects in front of the player narrow that range.
	 */
	public final void placeCamera(boolean multiplayer)
	{
		target = null;
		int oy = 0, oy2 = 0;
		long dist = 0;
		if(linked != null)
		{
			oy = 2048;
			oy2 = 0;
			dist = 26624;
		} else
		{
			// Player and cursor are lifted while measuring and restored at the end; wading lifts
			// more.
			oy =  oy2 = isWading() ? 4096 : 3328;
			dist = multiplayer ? 12288 : 40960;
		}
		int dist2 = 18432;
		int tx = 0, ty = 0;
		posY -= oy;
		cursor.posY -= oy2;
		byte oldDirection = this.facing;
		// With dist 40960 and the cursor 11520 to the right, the aim lands 40960 to the right.
		aimX = posX + (cursor.posX - posX) * (int)dist / 11520;
		aimY = posY + (cursor.posY - posY) * (int)dist / 11520;
		long minDist = 0;
		int targetIndex = 0;
		// targetIndex 0 means no target was found.
		for(int i1 = GameCanvas.actorOrder[2]; i1 < GameCanvas.actorOrder[5]; ++i1)
		{
			temp = GameCanvas.drawList[i1];
			if(temp.side != 1 && temp.health > 0 && (temp.type == 2 || temp.type == 3 && (multiplayer || linked == null) || temp.type == 5 && (temp.action == 22 || temp.action == 18 && !temp.visible ||temp.action == 20) ||
					multiplayer && (temp.type == 8 || temp.type == 6 && (temp.action == 0 || temp.action == 3) || temp.type == 4 || temp.type == 15)))
			{
				int tmp;
				tx = temp.posX + (temp.bounds[0] + temp.bounds[2] << 7);
				ty = temp.posY + (temp.bounds[1] + temp.bounds[3] << 7);
				faceTowards(tx, ty, true);
				// Counts only objects within two of eight direction steps; faceTowards changes
				// facing here, which is restored at the end.
				if((this.facing - direction + 8) % 8 <= 2 || (this.facing - direction + 8) % 8 >= 6)
				{
					long objDist = 0;
					// An object under 4096 away is taken at once, except in multiplayer without a
					// link.
					if((objDist = distanceTo(tx, ty)) < 4096 && (!multiplayer || linked != null))
					{
						targetIndex = i1;
						break;
					}
					if(objDist <= dist || linked != null && temp.type == 3 && objDist <= dist2)
						if(!multiplayer || objDist >= 2048)
							if(linked == null || temp.type != 3 || GameCanvas.drawList[targetIndex].type != 3 || objDist <= dist)
							{
								int[] p1x = new int[2];
								int[] p1y = new int[2];
								int[]  dist3 = new int[2];
								for(tmp = 0; tmp < 2; ++tmp)
								{
									p1x[tmp] = temp.posX + ((dirOffsets[direction * 2 + tmp] != 0 && dirOffsets[direction * 2 + tmp] != 3 ? temp.bounds[2] : temp.bounds[0]) << 8);
									p1y[tmp] = temp.posY + ((dirOffsets[direction * 2 + tmp] != 0 && dirOffsets[direction * 2 + tmp] != 1 ? temp.bounds[3] : temp.bounds[1]) << 8);
								    dist3[tmp] = projectDistance(p1x[tmp], p1y[tmp], cursor.posX, cursor.posY, posX, posY);
								}
								
								// Opposite signs at the two corners mean the aim line crosses the
								// object (distance 0); otherwise the nearer corner's distance
								// counts.
								if((dist3[0] >> 8) * (dist3[1] >> 8) <= 0)
									tmp = 0;
								else
								{
									if(dist3[0] < 0)
										dist3[0] = -dist3[0];
									if(dist3[1] < 0)
										dist3[1] = -dist3[1];
									tmp = dist3[0] < dist3[1] ? dist3[0] : dist3[1];
								}
								// Unlinked: within 4096 of the line; linked: the ratio to objDist
								// must stay under 4096/11520. Accepting shrinks dist, so later
								// picks must be nearer.
								if(linked == null && tmp < 4096 || linked != null && tmp * 11520 < 4096 * objDist)
								{
									dist = objDist;
									targetIndex = i1;
								}
							}
				}
            }
        }
		if(targetIndex != 0)
		{
			target = GameCanvas.drawList[targetIndex];
			if(weapon != 1)
			{
				// These types are aimed along the player's direction at range dist, diagonals
				// scaled by 0.707: dist 12288 gives 8687 per axis.
				if(15 == target.type || 3 == target.type || 6 == target.type && 3 == target.action)
				{
					int dx = 0, dy = 0;
					if(1 == direction || 2 == direction || 3 == direction)
						dx = 1;
					else if(5 == direction || 6 == direction || 7 == direction)
						dx = -1;
					if(3 == direction || 4 == direction || 5 == direction)
						dy = 1;
					else if(7 == direction || 0 == direction || 1 == direction)
						dy = -1;
					int nx, ny;
					if(0 != dx && 0 != dy)
					{
						 nx = (int)(dx * (7070 * dist / 10000));
						 ny = (int)(dy * (7070 * dist / 10000));
					} else
					{
						nx = (int)(dx * dist);
						ny = (int)(dy * dist);
					}
					aimX = posX + nx;
					aimY = posY + ny;
				} else
				{
					aimX = target.posX + (target.bounds[0] + target.bounds[2] << 7);
					aimY = target.posY + (target.bounds[1] + target.bounds[3] << 7);
				}
			}
		}
		temp = null;
		posY += oy;
		cursor.posY += oy2;
		this.facing = oldDirection;
		aimX = clampRange(aimX, originX, 33792);
		aimY = clampRange(aimY, originY, 30720);
	}
}
