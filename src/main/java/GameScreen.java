/*
 * Runs a two-racer race on a vertically wrapping tile map. loadAssets loads images and the map,
 * and startGame starts a thread whose run loop first plays a short countdown and then calls
 * updateGame and repaint once per Midlet.gameSpeed milliseconds. Each tick updates pooled sprites,
 * turns held keys (racer 0) or probe scores (racer 1) into racer actions, and resolves tile,
 * sprite, object and racer-to-racer contacts. It also counts laps, and once resultCode is set it
 * hands control back to the Midlet after 40 ticks. The loop length is level.pixelHeight - 336: the
 * top 12 rows of 28 px (336 px) repeat the bottom 12 so positions can wrap. Key callbacks only set
 * flags that updateGame reads, and pauseGame ends the loop by clearing gameThread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of one race at a time; racers[0] is the player and racers[1] the computer
 * opponent throughout.
 */
public final class GameScreen extends FullScreenCanvas implements Runnable {
	/**
	 * Any non-empty text stops updateGame and makes paint show only this text; loadAssets and
	 * loadLevel fill it when loading throws.
	 */
	private String errorMessage = "";
	public boolean visible = false;
	private boolean initialized;
	public static int score;
	private SoundPlayer sound;
	private Midlet midlet;
	/**
	 * The run loop keeps going only while this still refers to the running thread, so replacing or
	 * nulling it stops the old loop after its current tick.
	 */
	private volatile Thread gameThread = null;
	/**
	 * resumeTime and elapsedTime are set as mirror images in startGame and pauseGame, each derived
	 * from the other and the current clock.
	 */
	private long resumeTime;
	private long elapsedTime;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean upHeld;
	private boolean downHeld;
	private boolean fireHeld;
	/**
	 * While true, updateGame is not called and key presses are ignored; run clears it when the
	 * countdown reaches stage 3.
	 */
	public boolean countingDown;
	private int cameraX;
	private int cameraY;
	private TileMap level;
	private int leftBound;
	private int rightBound;
	/**
	 * One score per probe (0 left, 1 ahead, 2 right) for chooseAiAction; the probe arrays are
	 * reused on every call rather than reallocated.
	 */
	private int[] moveScores;
	private int[] probeX;
	private int[] probeY;
	private int[] probeWidths;
	private byte messageRacer;
	private int messageTicks;
	private String messageText;
	public Image arrowImage;
	public Image barBackground;
	public Image barFill;
	public Image barIndicator;
	public Image rampImage;
	public Image damageImage;
	public Image progressImage;
	public int progressHeight;
	public Image lapsImage;
	private int hudX;
	private int hudY;
	public Image pointImage;
	public int pointWidth;
	public int pointHeight;
	public int pointHalfWidth;
	public Image[] characterImages;
	/**
	 * Column of each racer's 42 px portrait frame; setFrame sets it with a timer, and when the
	 * timer reaches 0 updateGame puts it back to frame 0.
	 */
	public int[] frameIndex;
	private int[] frameTimers;
	private int totalLaps;
	/**
	 * lapCount counts checkpoint crossings per racer; lapArmed allows one count per loop and is
	 * set again only when the racer wraps past the top.
	 */
	private int[] lapCount;
	private boolean[] lapArmed;
	/**
	 * Pixel row of the tile valued 12 in the top 12 rows, found by loadLevel.
	 */
	private int checkpointY;
	private Image girlImage;
	private int girlFrameSize;
	private int countdownStage;
	private int countdownTicks;
	private Image[] spriteImages;
	private Vector entities;
	private Vector finishedEntities;
	private Racer[] racers;
	private int progressTrackWidth;
	private int progressMid;
	private int progressScale;
	/**
	 * Progress units per racer: wheelCount goes up by one each time wheelDistance, fed by upward
	 * motion, runs past progressScale pixels.
	 */
	private int[] wheelCount;
	private int[] wheelDistance;
	private int endTimer;
	private int resultCode;
	/**
	 * Ticks until the next random pickup; updateGame resets it to 110 after each spawn.
	 */
	private int spawnTimer;
	/**
	 * Both tables are indexed by Midlet.opponent: probe side width and probe reach (also its
	 * height) for the AI.
	 */
	private final int[] probeSpans = { -1, 10, 15, 20 };
	private final int[] probeLifts = { -1, 30, 45, 60 };
	/**
	 * One cooldown shared by both racers for the low-health sprite, so one racer's hint also
	 * delays the other's.
	 */
	private int hintCooldown;

	public GameScreen(Midlet midlet) {
		// Sizes here match the two racers and three AI probes that the rest of the class indexes
		// directly.
		this.moveScores = new int[3];
		this.probeX = new int[3];
		this.probeY = new int[3];
		this.probeWidths = new int[3];
		this.messageRacer = -1;
		this.progressHeight = 0;
		this.pointWidth = 0;
		this.pointHeight = 0;
		this.pointHalfWidth = 0;
		this.characterImages = new Image[] { null, null };
		this.frameIndex = new int[] { 0, 0 };
		this.frameTimers = new int[] { 0, 0 };
		this.lapCount = new int[] { 0, 0 };
		this.lapArmed = new boolean[] { true, true };
		this.countdownStage = 0;
		this.countdownTicks = 0;
		this.progressTrackWidth = 0;
		this.progressMid = 0;
		this.wheelCount = new int[] { 0, 0 };
		this.wheelDistance = new int[] { 0, 0 };
		this.resultCode = -1;
		// The first random pickup therefore appears about 111 ticks into the race.
		this.spawnTimer = 110;
		this.hintCooldown = 0;
		this.midlet = midlet;
		Midlet.playing = true;
		this.setFullScreen(true);
		this.endTimer = 0;
	}

	/**
	 * Loads every image and the map, places the camera for the countdown and works out the
	 * progress-bar scale; call it before startGame.
	 */
	public final void loadAssets() {
		byte storedLevel;
		byte levelIndex;
		// Stored levels above 3 reuse map files 0 to 3 and set Midlet.night; totalLaps is still
		// read with the unreduced value.
		if ((storedLevel = Midlet.level) > 3) {
			levelIndex = (byte) (storedLevel - 4);
		} else {
			levelIndex = storedLevel;
		}
		Midlet.night = storedLevel > 3;
		// GameTables.lapCounts is indexed by the unreduced level, so it needs an entry for each
		// stored level, not just the four maps.
		this.totalLaps = GameTables.lapCounts[storedLevel];
		this.entities = new Vector();
		this.finishedEntities = new Vector();
		score = 0;
		this.sound = new SoundPlayer();
		int step = 0;
		// step records how far loading got, so an exception leaves a message such as "img 3 ..."
		// naming the failed group.
		try {
			this.spriteImages = new Image[15];
			this.characterImages[0] = Image.createImage("/images/ch0.png");
			this.characterImages[1] = Image.createImage("/images/ch1.png");
			step = 1;
			this.arrowImage = Image.createImage("/images/Iarrow.png");
			step = 2;
			this.barBackground = Image.createImage("/images/Iprib0.png");
			this.barFill = Image.createImage("/images/Iprib1.png");
			this.barIndicator = Image.createImage("/images/IpribInd.png");
			step = 3;
			this.progressImage = Image.createImage("/images/Iprogr.png");
			step = 4;
			this.lapsImage = Image.createImage("/images/Ilaps.png");
			this.pointImage = Image.createImage("/images/Ipoint.png");
			step = 5;
			this.spriteImages[11] = Image.createImage("/images/"
					+ TileMap.mapChar[0] + "_obj11.png");
			step = 6;
			this.girlImage = Image.createImage("/images/girl.png");
			// The girl sheet holds three square frames side by side, one per countdown stage.
			this.girlFrameSize = this.girlImage.getWidth() / 3;
			step = 7;
			this.spriteImages[0] = Image.createImage("/images/sp0.png");
			this.spriteImages[1] = Image.createImage("/images/sp1.png");
			this.spriteImages[8] = Image.createImage("/images/sp8.png");
			step = 8;
			this.spriteImages[10] = Image.createImage("/images/sp10.png");
			step = 9;
			this.damageImage = Image.createImage("/images/Idmg.png");
			step = 10;
			this.hudX = Midlet.screenWidth - this.barFill.getWidth() / 2 + 10;
			this.hudY = Midlet.screenHeight - this.barFill.getHeight() + 8;
			step = 11;
			this.progressHeight = this.progressImage.getHeight();
			this.pointWidth = this.pointImage.getWidth();
			this.pointHeight = this.pointImage.getHeight();
			this.pointHalfWidth = this.pointWidth / 2;
			step = 12;
			this.rampImage = Image.createImage("/images/ramp.png");
			step = 13;
			this.spriteImages[14] = Midlet.spriteSheet;
		} catch (Exception e) {
			this.errorMessage = "img " + step + " " + e.toString();
		}
		// Theme 0 and racer kinds 0 and 1 are fixed here; loadLevel replaces the theme from the
		// file with this 0.
		this.loadLevel(levelIndex, 0, 0, 1);
		this.updateCamera(this.racers[0], false, false);
		// Offsetting the camera here lets the smooth updateCamera calls during the countdown glide
		// it back one pixel per tick onto the player.
		this.cameraX += 20;
		this.cameraY -= 20;
		// Player input and the simulation stay off until run ends the countdown.
		this.countingDown = true;
		final long trackLength = this.totalLaps
				* (this.level.pixelHeight - 336);
		this.progressTrackWidth = this.progressImage.getWidth()
				- this.progressHeight * 2;
		this.progressMid = this.progressTrackWidth / 2;
		// Pixels of climb per progress unit. For example, 3 laps on a 1000 px map give 3 * 664 =
		// 1992 px; an image 100 px wide with 10 px cells gives a track of 80 and a scale of 1992 /
		// 70 = 28, so each 28 px of climb moves a marker by 1 px.
		this.progressScale = (int) (trackLength / (this.progressTrackWidth - this.progressHeight));
	}

	/**
	 * Drops the map, racers and images so they can be collected, then asks for garbage collection;
	 * any exception ends the clean-up silently at that point.
	 */
	public final void releaseAssets() {
		try {
			this.level.release();
			this.level = null;
			this.barBackground = null;
			this.barFill = null;
			this.barIndicator = null;
			this.lapsImage = null;
			this.progressImage = null;
			this.pointImage = null;
			this.characterImages[0] = null;
			this.characterImages[1] = null;
			this.racers[0] = null;
			this.racers[1] = null;
			this.racers = null;
			this.damageImage = null;
			this.rampImage = null;
			for (int index = 0; index < this.spriteImages.length; ++index) {
				this.spriteImages[index] = null;
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized with pauseGame and with the wait in run, so the thread handle and timers change
	 * under the same monitor the loop sleeps on.
	 */
	public final synchronized void startGame() {
		(this.gameThread = new Thread(this)).start();
		this.elapsedTime = System.currentTimeMillis() - this.resumeTime;
		try {
			if (Midlet.soundOn) {
				this.sound.start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clearing gameThread makes run leave its loop once its current wait or frame finishes; no
	 * notify is sent, so that takes up to one gameSpeed interval.
	 */
	public final synchronized void pauseGame() {
		this.resumeTime = System.currentTimeMillis() - this.elapsedTime;
		this.gameThread = null;
		try {
			this.sound.stop();
		} catch (Exception e) {
		}
	}

	public final void run() {
		final Thread thread = Thread.currentThread();
		try {
			while (thread == this.gameThread) {
				final long startMillis = System.currentTimeMillis();
				// While the Midlet shows its panel, the loop only sleeps, which freezes both the
				// race and the countdown.
				if (!Midlet.showingPanel) {
					if (this.isShown() && !this.countingDown) {
						this.updateGame();
						this.requestRepaint();
						// Cleared after every simulated tick; only showNotify sets it again, and
						// autoPause reads it when the screen is hidden.
						this.visible = false;
					} else if (this.countdownStage < 3 && !Midlet.showingPanel) {
						++this.countdownTicks;
						// Stage 0 lasts 21 ticks and stages 1 and 2 two ticks each, so the race
						// starts about 25 ticks after the loop begins.
						if (this.countdownStage == 0 && this.countdownTicks > 20) {
							++this.countdownStage;
							this.countdownTicks = 0;
						} else if (this.countdownStage > 0
								&& this.countdownTicks > 1) {
							++this.countdownStage;
							this.countdownTicks = 0;
							if (this.countdownStage >= 3) {
								try {
									// The girl sheet is only drawn while countdownStage is below
									// 3, so it can be dropped here.
									this.girlImage = null;
									System.gc();
								} catch (Exception ex) {
								}
								this.countingDown = false;
							}
						}
						// Smooth in both axes: this pulls the camera back from the offset set in
						// loadAssets.
						this.updateCamera(this.racers[0], true, true);
						this.requestRepaint();
					}
				}
				final long elapsed;
				// Sleeps only for the rest of the frame budget; for example, with gameSpeed 50 and
				// a 12 ms tick it waits 38 ms, and a tick that overruns only yields.
				if ((elapsed = System.currentTimeMillis() - startMillis) < Midlet.gameSpeed) {
					synchronized (this) {
						this.wait(Midlet.gameSpeed - elapsed);
					}
				} else {
					Thread.yield();
				}
			}
		} catch (Exception ex2) {
			System.out.println(new StringBuffer().append("exception in run: ")
					.append(ex2).toString());
			ex2.printStackTrace();
		}
	}

	private static void addScore(final int amount) {
		GameScreen.score += amount;
	}

	/**
	 * Shows portrait frame frame for racer index for timer ticks; in this class frame 1 goes with
	 * wins, pickups, boosts and shots, and frame 2 with hits and losses.
	 */
	private void setFrame(final int index, final int frame,
			final int timer) {
		this.frameIndex[index] = frame;
		this.frameTimers[index] = timer;
	}

	/**
	 * Spawns a shot on the side facing the rival: to the left if the rival is wholly to the left,
	 * to the right with facing 1 if wholly to the right, otherwise centred on the shooter, at two
	 * thirds of its height.
	 */
	private void fireWeapon(final int racer) {
		final Racer shooter = this.racers[racer];
		final int otherIndex = (racer + 1) % 2;
		int facing = 0;
		int spawnX;
		if (this.racers[otherIndex].posX
				+ this.racers[otherIndex].width < shooter.posX) {
			spawnX = shooter.posX
					- GameTables.spriteWidths[shooter.carId];
		} else if (this.racers[otherIndex].posX > shooter.posX
				+ this.racers[racer].width) {
			spawnX = shooter.posX + this.racers[racer].width;
			facing = 1;
		} else {
			spawnX = shooter.posX
					+ (shooter.width - GameTables.spriteWidths[shooter.carId])
					/ 2;
		}
		this.acquireEntity().init(spawnX,
				shooter.posY + shooter.height * 2 / 3, shooter.carId,
				racer, facing, 30);
		this.setFrame(racer, 1, 30);
	}

	/**
	 * Pools sprites: returns the first dead one for reuse or appends a new one, so the vector
	 * never shrinks and its size is the largest number alive at once.
	 */
	private Sprite acquireEntity() {
		for (int index = 0; index < this.entities.size(); ++index) {
			final Sprite sprite;
			if (!(sprite = (Sprite) this.entities.elementAt(index)).alive) {
				return sprite;
			}
		}
		final Sprite sprite = new Sprite(0, 0, 0, 0, 0, 0);
		this.entities.addElement(sprite);
		return sprite;
	}

	/**
	 * One simulation tick; the order matters because sprites are updated before racers test
	 * against them, and racers move before the racer-to-racer push and the camera follow.
	 */
	private void updateGame() {
		if (!this.errorMessage.equals("")) {
			return;
		}
		if (Midlet.showingPanel) {
			return;
		}
		// endTimer counts down the 40-tick pause after a result; resultCode 0 leaves with -1, any
		// other result with -2.
		if (this.endTimer > 0) {
			--this.endTimer;
			System.out.println(new StringBuffer().append("")
					.append(this.resultCode).toString());
			if (this.endTimer <= 0) {
				if (this.resultCode == 0) {
					this.midlet.leaveRace(-1);
				} else {
					this.midlet.leaveRace(-2);
				}
				return;
			}
		}
		for (int index = 0; index < this.entities.size(); ++index) {
			final Sprite sprite;
			if ((sprite = (Sprite) this.entities.elementAt(index)).alive
					&& !sprite.update()) {
				// A type-8 sprite whose speed field is 10 hatches a random pickup; 17 and 18 are
				// shifted by the racers' car ids and 19 is turned into 14.
				if (sprite.type == 8 && sprite.speed == 10) {
					int spawnKind;
					if ((spawnKind = Midlet
							.randomRange(14, 19)) == 17) {
						spawnKind += this.racers[0].carId;
					} else if (spawnKind == 18) {
						spawnKind += this.racers[1].carId - 1;
					} else if (spawnKind == 19) {
						spawnKind = 14;
					}
					sprite.init(sprite.x + 5, sprite.y + 5,
							spawnKind, -1, 0, -1);
					System.out.println(new StringBuffer().append("spawn ")
							.append(spawnKind).toString());
				} else if (sprite.type == 8
						&& (sprite.speed == 11 || sprite.speed == 12)) {
					// Types 8 with speed 11 or 12 turn into a type-4 sprite whose speed becomes 0
					// or 1 (speed - 11), offset 4 px.
					sprite.init(sprite.x + 4, sprite.y + 4, 4,
							sprite.speed - 11, 0, 30);
				} else {
					this.finishedEntities.addElement(sprite);
				}
			}
			// Type 11 crosses the map from side to side; when it has gone half its width beyond
			// the far edge it turns and its phase resets.
			if (sprite.type == 11) {
				if (sprite.direction == 0 && sprite.phase == 1) {
					if (sprite.x > this.level.pixelWidth
							- GameTables.spriteWidths[11]
									/ 2) {
						sprite.direction = 1;
						sprite.phase = 0;
					}
				} else if (sprite.x < -GameTables.spriteWidths[11]
						/ 2) {
					sprite.direction = 0;
					sprite.phase = 0;
				}
			}
			// Type 12 climbs 4 px per tick above the player's centre, using direction as the
			// distance risen.
			if (sprite.type == 12) {
				sprite.direction += 4;
				sprite.y = this.racers[0].posY + this.racers[0].height / 2
						- sprite.direction;
			}
			// Sprites above the map top are moved down one loop length, the same wrap used for
			// racers.
			if (sprite.y < 0) {
				sprite.y += this.level.pixelHeight - 336;
			}
		}
		// Finished type-1 and type-5 sprites leave a type-8 sprite at the same spot that keeps
		// their speed value, which later decides what it hatches into.
		for (int index = 0; index < this.finishedEntities.size(); ++index) {
			final Sprite sprite;
			if ((sprite = (Sprite) this.finishedEntities.elementAt(index)).type == 1
					|| sprite.type == 5) {
				this.acquireEntity().init(sprite.x, sprite.y, 8,
						sprite.speed, 0, 5);
			}
		}
		this.finishedEntities.removeAllElements();
		if (this.spawnTimer == 0) {
			// entities.size counts dead pooled sprites too, so the cap of 50 is on pool size;
			// while capped, spawnTimer stays at 0 and spawning is retried every tick.
			if (this.entities.size() < 50) {
				this.acquireEntity().init(Midlet.randomRange(this.leftBound,
						this.rightBound), Midlet
						.randomRange(0, this.level.pixelHeight),
						14 + Midlet.randomRange(1, 4), -1, 0, -1);
				this.spawnTimer = 110;
			}
		} else {
			--this.spawnTimer;
		}
		for (int index = 0; index < this.racers.length; ++index) {
			if (this.frameTimers[index] > 0) {
				--this.frameTimers[index];
			} else {
				this.frameIndex[index] = 0;
			}
			final Racer racer = this.racers[index];
			int action = -1;
			// Only one action per tick: left beats right, then fire, up and down, so holding left
			// blocks firing.
			if (index == 0) {
				if (this.leftHeld) {
					action = 2;
				} else if (this.rightHeld) {
					action = 3;
				} else if (this.fireHeld) {
					action = 1;
				} else if (this.upHeld) {
					action = 0;
				} else if (this.downHeld) {
					action = 4;
				}
			} else if (!this.countingDown) {
				action = this.chooseAiAction(index);
			}
			this.setRacerAction(index, action);
			// While steering at speeds above 6 (velY below -6), the racer loses one unit of speed
			// per tick.
			if (racer.accel != 0 && racer.velY < -6) {
				++racer.velY;
			}
			if ((racer.carId != 2 || racer.state != 5)
					&& racer.state != 2) {
				this.applyTileEffect(racer);
			}
			this.handleEntityCollisions(index);
			if ((racer.carId != 2 || racer.state != 5)
					&& racer.state != 2) {
				this.handleObjectCollisions(index);
			}
			// Below 30 health a type-10 sprite is centred on the racer at most once per 11 ticks,
			// counted by the shared hintCooldown.
			if (racer.health < 30 && this.hintCooldown == 0) {
				this.acquireEntity()
						.init(
								racer.posX
										+ racer.halfWidth
										- GameTables.spriteWidths[10]
										/ 2,
								racer.posY + racer.height / 2
										- GameTables.spriteHeights[10]
										/ 2, 10, index, 0, 5);
				this.hintCooldown = 10;
			} else if (this.hintCooldown > 0) {
				--this.hintCooldown;
			}
			racer.update();
			if (racer.velY < -Racer.maxSpeed()) {
				racer.velY = -Racer.maxSpeed();
			}
			this.updateRacerPhysics(index);
			// A racer with no enabled count or no health is stopped once; only the player's
			// elimination sets a result: 2 if the rival is still running, 1 if both are out.
			if ((racer.enabled <= 0 || racer.health <= 0)
					&& racer.blocked == 0
					&& this.resultCode == -1) {
				racer.blocked = 2;
				if (index == 0) {
					if (this.racers[1].blocked != 2) {
						this.setFrame(0, 2, 20);
						this.setFrame(1, 1, 20);
						this.resultCode = 2;
						this.endTimer = 40;
					} else {
						this.setFrame(0, 2, 20);
						this.setFrame(1, 2, 20);
						this.resultCode = 1;
						this.endTimer = 40;
					}
				}
			}
		}
		this.handleRacerCollision();
		if (!this.countingDown) {
			this.updateCamera(this.racers[0], true, false);
		}
		// messageTicks is counted down only while a message is shown, and the message is cleared
		// when it reaches 0.
		if (this.messageRacer != -1 && --this.messageTicks == 0) {
			this.clearMessage();
		}
	}

	/**
	 * Translates an action code (-1 none, 0 boost, 1 fire, 2 left, 3 right, 4 brake) into racer
	 * fields; the player and the AI both go through here.
	 */
	private void setRacerAction(final int racer, final int action) {
		final Racer r;
		// A car in state 2 with no action timer left, or car 2 in state 5, ignores all input.
		if ((r = this.racers[racer]).state == 2 && r.actionTimer == 0
				|| r.state == 5 && r.carId == 2) {
			return;
		}
		// Boost needs a charge, no active cooldown and, in state 4, no boost lock; it costs no
		// charge here and sets a 20-tick cooldown.
		if (action == 0 && r.state != 5 && r.nitroCharges > 0
				&& (r.state != 4 || !r.boosting)
				&& r.cooldown == 0) {
			r.brake(30, true);
			this.setFrame(racer, 1, 25);
			if (racer == 0) {
				addScore(3);
			}
			r.cooldown = 20;
		}
		// jumpVel is reset every tick: forward at the car's decel, twice that in state 4, and
		// reversed when braking.
		if (r.state != 4) {
			r.jumpVel = -Racer.decel(r.carId);
		} else {
			r.jumpVel = -Racer.decel(r.carId) * 2;
		}
		if (action == 4) {
			r.jumpVel = Racer.decel(r.carId);
		}
		// In state 6 steering responds only about 3 times in 11.
		if (r.state != 6 || Midlet.randomRange(0, 10) < 3) {
			if (action == 2) {
				r.accel = -Racer.decel(r.carId);
				if (r.velX >= 0) {
					// Turning from straight or from the other way gives an instant sideways speed
					// of a third of the forward speed; for example velY -12 gives velX -4.
					r.velX = -Math.abs(r.velY / 3);
				}
			} else if (action != 3) {
				// Any action other than left or right, including none, stops sideways motion;
				// state 6 keeps its accel.
				if (r.state != 6) {
					r.accel = 0;
				}
				r.velX = 0;
			}
			if (action == 3) {
				r.accel = Racer.decel(r.carId);
				if (r.velX <= 0) {
					r.velX = Math.abs(r.velY / 3);
				}
			}
		}
		// useCharge is only called for action 1, and the shot and score happen only if it reports
		// success.
		if (action == 1 && r.useCharge()) {
			this.fireWeapon(racer);
			if (racer == 0) {
				addScore(5);
			}
		}
	}

	// Scores three probes (left, ahead, right) in front of the AI racer and picks a move.
	private int chooseAiAction(final int racer) {
		final Racer r = this.racers[racer];
		// Score added when a probe touches an object, indexed by object type; unlisted types add
		// 0.
		final int[] typeWeights = { -8, -6, 4, 2, -8, -10,
				-10, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		for (int p = 0; p < 3; ++p) {
			this.moveScores[p] = 0;
		}
		// Probe reach and side probe width grow with Midlet.opponent, which must be 1 to 3; index 0
		// holds -1 and is never valid here.
		final int lift = this.probeLifts[Midlet.opponent];
		this.probeWidths[0] = this.probeSpans[Midlet.opponent];
		this.probeWidths[1] = r.width;
		this.probeWidths[2] = this.probeSpans[Midlet.opponent];
		// The right probe begins span + 5 px beyond the car's right edge rather than touching it;
		// for example at opponent 2, with posX 100 and width 20, probes start at x 80, 98 and 140.
		this.probeX[0] = r.posX - this.probeWidths[0] - 5;
		this.probeX[1] = r.posX - 2;
		this.probeX[2] = r.posX + r.width + this.probeWidths[2] + 5;
		this.probeY[0] = r.posY + 5 - lift;
		this.probeY[1] = r.posY - lift;
		this.probeY[2] = r.posY + 5 - lift;
		int blocked = 0;
		for (int o = 0; o < this.level.objectCount; ++o) {
			final byte objType = this.level.objType[o];
			final int objX = this.level.objX[o];
			final int objY = this.level.objY[o];
			for (int p = 0; p < 3; ++p) {
				boolean hit = false;
				if (Collision.overlaps(objX, objY,
						this.level.objW[objType],
						this.level.objH[objType],
						this.probeX[p], this.probeY[p],
						this.probeWidths[p], lift)) {
					hit = true;
				} else if (objY > this.level.pixelHeight - 336
						&& Collision.overlaps(objX, objY
								- (this.level.pixelHeight - 336),
								this.level.objW[objType],
								this.level.objH[objType],
								this.probeX[p], this.probeY[p],
								this.probeWidths[p], lift)) {
					hit = true;
				}
				if (hit) {
					if (p == 1 && objType == 3) {
						blocked = 1;
					}
					this.moveScores[p] += typeWeights[objType];
				}
			}
		}
		// A probe fully on the track scores +1, one over the off-track strips scores -4, and one
		// reaching the 50 px beyond the map edges scores -8.
		for (int p = 0; p < 3; ++p) {
			if (!Collision.overlaps(0, 0, this.leftBound,
						this.level.pixelHeight, this.probeX[p],
						this.probeY[p], this.probeWidths[p], lift)
					&& !Collision.overlaps(this.rightBound, 0,
							this.level.pixelWidth - this.rightBound,
							this.level.pixelHeight, this.probeX[p],
							this.probeY[p], this.probeWidths[p], lift)) {
				if (!Collision.overlaps(-50, 0, 50,
							this.level.pixelHeight, this.probeX[p],
							this.probeY[p], this.probeWidths[p], lift)
						&& !Collision.overlaps(
								this.level.pixelWidth, 0, 50,
								this.level.pixelHeight, this.probeX[p],
								this.probeY[p], this.probeWidths[p],
								lift)) {
					++this.moveScores[p];
				} else {
					this.moveScores[p] -= 8;
				}
			} else {
				this.moveScores[p] -= 4;
			}
		}
		// From opponent 2 up, probes that touch pickups (type 14 and above) gain 10 each.
		if (Midlet.opponent >= 2) {
			for (int e = 0; e < this.entities.size(); ++e) {
				final Sprite sprite;
				if ((sprite = (Sprite) this.entities.elementAt(e)).type >= 14) {
					for (int p = 0; p < 3; ++p) {
						if (Collision.overlaps(sprite.x, sprite.y,
								sprite.getWidth(), sprite.getHeight(),
								this.probeX[p], this.probeY[p],
								this.probeWidths[p], lift)) {
							this.moveScores[p] += 10;
						}
					}
				}
			}
		}
		final Racer other = this.racers[(racer + 1) % 2];
		// From opponent 3 up, where the rival sits in one of four 50 by 56 boxes around the car
		// adds 2 to the right or the left probe.
		if (Midlet.opponent >= 3) {
			if (Collision.overlaps(other, r.posX - 30, r.posY + r.height,
						50, 56)
					|| Collision.overlaps(other, r.posX + r.width - 2,
							r.posY - 56, 50, 56)) {
				this.moveScores[2] += 2;
			} else if (Collision.overlaps(other, r.posX + r.width - 2,
						r.posY + r.height, 50, 56)
					|| Collision.overlaps(other, r.posX - 30,
							r.posY - 56, 50, 56)) {
				this.moveScores[0] += 2;
			}
		}
		int best = 0;
		for (int p = 0; p < 3; ++p) {
			// Using >= makes later probes win ties; for example scores of 1, 1, 1 pick the right
			// probe and return 3.
			if (this.moveScores[p] >= this.moveScores[best]) {
				best = p;
			}
		}
		if (best == 0) {
			return 2;
		}
		if (best == 2) {
			return 3;
		}
		// With the way ahead clear, the AI boosts past a type-3 object in the centre probe, fires
		// at a rival inside a car-specific box, or boosts at random on a clean track.
		if (r.nitroCharges > 0 && blocked != 0 && r.state != 4) {
			return 0;
		}
		if (r.charges > 0) {
			boolean near = false;
			if (r.carId == 0) {
				if (Collision.overlaps(
						other,
						r.posX
								- GameTables.spriteWidths[0],
						r.posY
								+ r.height
								+ 10,
						GameTables.spriteWidths[0] * 3, 112)) {
					near = true;
				}
			} else if (r.carId == 1
					&& Collision.overlaps(other, r.posX - 5,
						r.posY - 168, r.width + 10, 112)) {
				near = true;
			}
			if (near
					&& Midlet.randomRange(0, 10) < GameTables.chargeChances[Midlet.opponent]) {
				return 1;
			}
		}
		if (r.nitroCharges > 0 && this.moveScores[1] == 1
				&& Midlet.randomRange(0, 10) < GameTables.boostChances[Midlet.opponent]) {
			return 0;
		}
		return -1;
	}

	/**
	 * Reads the tile under the front centre of the car (28 px tiles); raw values 1 and 6 to 11
	 * start a 10-tick skid.
	 */
	private void applyTileEffect(final Racer r) {
		final int tile;
		if ((tile = this.level.tile[(r.posX + r.halfWidth)
				/ 28][(r.posY + 5) / 28] - 1) == 0
				|| tile >= 5 && tile < 11) {
			r.startSkid(10);
		}
	}

	/**
	 * Moves the racer, feeds progress, keeps it on the map, counts laps and wraps it; the lap test
	 * runs before the wrap so crossing the checkpoint and then the top is one lap.
	 */
	private void updateRacerPhysics(final int racer) {
		final Racer r = this.racers[racer];
		r.posX += r.velX;
		// Only forward motion counts; for example with progressScale 28 and velY -10, wheelCount
		// rises about once every 2.8 ticks.
		if (r.velY <= 0) {
			r.posY += r.velY;
			this.wheelDistance[racer] += r.velY;
			if (this.wheelDistance[racer] <= 0) {
				++this.wheelCount[racer];
				this.wheelDistance[racer] += this.progressScale;
			}
		}
		// Keeps 3 px clear of each map side and cancels steering at the wall.
		if (r.posX < 3) {
			r.posX = 3;
			r.accel = 0;
		} else if (r.posX > this.level.pixelWidth - r.width - 3) {
			r.posX = this.level.pixelWidth - r.width - 3;
			r.accel = 0;
		}
		if (this.lapArmed[racer] && r.posY < this.checkpointY) {
			++this.lapCount[racer];
			this.lapArmed[racer] = false;
			// Finishing all laps stops the racer; whichever racer finishes first sets the result,
			// 0 if the player wins and 2 if the rival does.
			if (this.lapCount[racer] == this.totalLaps) {
				r.blocked = 1;
				if (racer == 0 && this.resultCode == -1) {
					this.setFrame(0, 1, 20);
					this.setFrame(1, 2, 20);
					this.resultCode = 0;
					this.endTimer = 40;
				} else if (racer == 1 && this.resultCode == -1) {
					this.setFrame(1, 1, 20);
					this.setFrame(0, 2, 20);
					this.resultCode = 2;
					this.endTimer = 40;
				}
			} else if (racer == 0 && this.endTimer == 0) {
				// Shows textTable[3] before the last lap; otherwise the message uses the next lap
				// number and the total, for example 2 and 3 after the first of three laps.
				if (this.lapCount[racer] + 1 == this.totalLaps) {
					this.showMessage(Midlet.textTable[3], racer, 20);
				} else {
					this.showMessage(
							new StringBuffer()
									.append(Midlet.textTable[42])
									.append(" ")
									.append(this.lapCount[racer] + 1)
									.append(" ")
									.append(Midlet.textTable[43])
									.append(" ").append(this.totalLaps)
									.toString(), racer, 20);
				}
				this.setFrame(racer, 1, 25);
			}
		}
		// the track wraps: passing the top moves the racer back down one loop
		if (r.posY < 0) {
			r.posY += this.level.pixelHeight - 336;
			this.lapArmed[racer] = true;
		}
	}

	/**
	 * Applies sprite effects to one racer; racers in state 2 are skipped, as are sprites whose
	 * speed field equals this racer's index.
	 */
	private void handleEntityCollisions(final int racer) {
		final Racer r;
		if ((r = this.racers[racer]).state == 2) {
			return;
		}
		for (int e = 0; e < this.entities.size(); ++e) {
			final Sprite sprite;
			if ((sprite = (Sprite) this.entities.elementAt(e)).alive
					&& sprite.speed != racer) {
				boolean hit = false;
				if(Collision.overlaps(sprite.x, sprite.y, sprite.getWidth(), sprite.getHeight(), r.posX, r.posY, r.width, r.height)) hit = true;
				// The wrapped copy of a bottom-zone sprite is tested only against the top third of
				// the car.
				if (sprite.y > this.level.pixelHeight - 336) {
					if(Collision.overlaps(sprite.x, sprite.y
							- (this.level.pixelHeight - 336), sprite.getWidth(),
							sprite.getHeight(), r.posX, r.posY, r.width,
							r.height / 3)) hit = true;
				}
				if (hit) {
					if (sprite.type == 0) {
						r.applyPush(6, false);
						this.setFrame(racer, 2, 5);
					} else if (sprite.type == 1) {
						sprite.x = r.posX
								+ r.halfWidth
								- GameTables.spriteWidths[sprite.type] / 2;
						sprite.y = r.posY + r.height * 3 / 4;
						if (sprite.phase != 1) {
							sprite.phase = 1;
							sprite.timer = 20;
							this.setFrame(sprite.speed, 1, 5);
						} else {
							--r.health;
							r.applyPush(2, false);
							this.setFrame(racer, 2, 4);
						}
					} else if (sprite.type == 11) {
						if (this.level.mapId == 0) {
							r.hit(5);
							r.startBump(5, true);
						}
						this.setFrame(racer, 2, 10);
					} else if (sprite.type >= 14) {
						boolean pickup = false;
						if (sprite.type == 15) {
							if (r.nitroCharges < 6) {
								r.nitroCharges += 2;
								if (r.nitroCharges > 6) {
									r.nitroCharges = 6;
								}
								pickup = true;
							}
						} else if (sprite.type == 16) {
							if (r.health < Racer.maxHealth(r.carId)) {
								r.health += 20;
								if (r.health > Racer.maxHealth(r.carId)) {
									r.health = Racer.maxHealth(r.carId);
								}
								pickup = true;
							}
						} else if (r.charges < 3
								&& sprite.type - 14 - 3 == r.carId) {
							++r.charges;
							if (racer == 0) {
								addScore(3);
							}
							pickup = true;
						}
						if (pickup) {
							if (racer == 0) {
								addScore(4);
							}
							this.setFrame(racer, 1, 20);
							// Unused pickups stay alive; used ones show textTable[12 + type - 14]
							// to the player and die.
							final int pickupIndex = sprite.type - 14;
							if (racer == 0) {
								this.showMessage(
										Midlet.textTable[12 + pickupIndex], racer,
										15);
							}
							sprite.alive = false;
						}
					}
				}
			}
		}
	}

	private void handleRacerCollision() {
		final Racer first = this.racers[0];
		final Racer second = this.racers[1];
		// Racers collide only when both are in state 2 or neither is, so one airborne racer passes
		// over the other.
		if ((first.state != 2 && second.state != 2 || first.state == 2
				&& second.state == 2)
				&& Collision.overlaps(first.posX, first.posY, first.width, first.height,
					second.posX, second.posY, second.width, second.height)) {
			// Each racer is pushed 8 px per tick away from the other's centre, and the one ahead
			// (smaller y) gains 4 speed while the other loses 4.
			if (first.posX + first.halfWidth < second.posX
					+ second.halfWidth) {
				first.velX = -8;
				second.velX = 8;
			} else {
				first.velX = 8;
				second.velX = -8;
			}
			if (first.posY + first.height / 2 < second.posY
					+ second.height / 2) {
				first.velY -= 4;
				second.velY += 4;
			} else {
				first.velY += 4;
				second.velY -= 4;
			}
			int firstPush = 4;
			int secondPush = 4;
			// Car 2 in state 5 takes no push and doubles the push on the other racer.
			if (first.carId == 2 && first.state == 5) {
				firstPush = 0;
				secondPush = 8;
			} else if (second.carId == 2 && second.state == 5) {
				firstPush = 8;
				secondPush = 0;
			}
			// The 2 points go to the player's score whichever racer caused the bump.
			addScore(2);
			first.hit(firstPush);
			first.startBump(3, false);
			first.startSkid(5);
			second.hit(secondPush);
			second.startBump(3, false);
			second.startSkid(5);
			this.setFrame(0, 2, 5);
			this.setFrame(1, 2, 5);
		}
	}

	/**
	 * Tests the car's top third against each map object and its wrapped copy, then applies the
	 * effect of the object type, with side telling glancing from head-on hits.
	 */
	private void handleObjectCollisions(final int racer) {
		final Racer r;
		if ((r = this.racers[racer]).state != 2) {
			for (int t = 0; t < this.level.objectCount; ++t) {
				final byte objType = this.level.objType[t];
				boolean hit = false;
				if(Collision.overlaps(this.level.objX[t], this.level.objY[t],
						this.level.objW[objType],
						this.level.objH[objType], r.posX, r.posY,
						r.width, r.height / 3)) hit = true;
				if (this.level.objY[t] > this.level.pixelHeight - 336) {
					if(Collision.overlaps(this.level.objX[t],
							this.level.objY[t] - (this.level.pixelHeight - 336),
							this.level.objW[objType],
							this.level.objH[objType], r.posX, r.posY,
							r.width, r.height / 3)) hit = true;
				}
				if (hit) {
					// side is -1 when the car's left quarter edge is left of the object, 1 when
					// its right quarter edge is past the object's right, else 0; for example width
					// 20 against an object at x 100 of width 28: posX 84 gives -1, 110 gives 0,
					// 115 gives 1.
					int side = 0;
					if (r.posX + r.width / 4 < this.level.objX[t]) {
						side = -1;
					} else if (r.posX + r.width - r.width / 4 > this.level.objX[t]
							+ this.level.objW[objType]) {
						side = 1;
					}
					if (objType == 0) {
						if (side == 0) {
							r.applyPush(4, false);
						} else {
							if (r.velY < -5) {
								r.applyPush(1, false);
							}
							if (side == -1) {
								++r.velX;
							} else {
								--r.velX;
							}
						}
						r.startSkid(2);
						this.setFrame(racer, 2, 5);
					} else if (objType == 1) {
						if (side == 0) {
							r.startBump(20, true);
						} else {
							if (Midlet.randomRange(0, 10) > 6) {
								r.startBump(15, true);
							}
							if (side == -1) {
								++r.velX;
							} else {
								--r.velX;
							}
						}
						this.setFrame(racer, 2, 20);
					} else if (objType == 2) {
						r.brake(20, false);
						this.setFrame(racer, 1, 20);
						if (racer == 0 && r.state != 4) {
							addScore(4);
						}
					} else if (objType == 3) {
						// Type 3 only acts while the car's centre is above the object's bottom
						// edge; head-on it uses 1.5 times the speed, so velY -10 gives crash(15),
						// while glancing gives crash(10).
						if (r.posY + r.height / 2 < this.level.objY[t]
								+ this.level.objH[objType]) {
							if (side == 0) {
								r.crash(-(r.velY
										* 3) / 2);
							} else {
								r.crash(-r.velY);
							}
							if (racer == 0) {
								addScore(5);
							}
							this.setFrame(racer, 1, 10);
						}
					} else if (objType == 4) {
						// Head-on, type 4 sets the car just below the object; glancing, it pushes
						// 6 px sideways away from the object's centre unless the car is near the
						// track bound on that side.
						if (side == 0) {
							r.velY += Racer.decel(r.carId) * 2;
							r.jumpVel = Racer.decel(r.carId) * 2;
							r.posY = this.level.objY[t] + this.level.objH[objType]
									+ Racer.decel(r.carId)
									* 2;
						} else {
							r.jumpVel += Racer.decel(r.carId);
							if (r.posX + r.halfWidth < this.level.objX[t] + this.level.objW[objType] / 2) {
								if (r.posX > this.leftBound - 28) {
									r.velX -= 6;
								}
							} else if (r.posX + r.width < this.rightBound + 28) {
								r.velX += 6;
							}
						}
						if (!r.skidding) {
							--r.health;
							r.startSkid(5);
						}
						this.setFrame(racer, 2, 2);
					} else if ((objType == 5 || objType == 6)
							&& r.state != 3) {
						// Spawns a type-8 sprite halfway between the car and object centres, then
						// damages by objType + 5 head-on (10 or 11) or by objType when glancing.
						this.acquireEntity()
								.init(
										(r.posX
												+ r.halfWidth
												+ (this.level.objX[t] + this.level.objW[objType]
														/ 2)) / 2
												- 10,
										(r.posY
												+ r.height
												/ 2
												+ (this.level.objY[t] + this.level.objH[objType]
														/ 2)) / 2
												- 10, 8, -1, 0, 5);
						if (side == 0) {
							if (!r.skidding) {
								r.applyPush(18, true);
							}
							r.hit(objType + 5);
						} else {
							if (!r.skidding) {
								r.applyPush(14, true);
							}
							r.hit(objType);
						}
						r.startSkid(-1);
						this.setFrame(racer, 2, 10);
						if (r.posX + r.halfWidth < this.level.objX[t] + this.level.objW[objType]
								/ 2) {
							r.velX = -8;
						} else {
							r.velX = 8;
						}
					}
				}
			}
		}
	}

	/**
	 * Targets the racer centred horizontally and panelHeight px from the top; smooth X steps by
	 * the racer's sideways speed (at least 1) when over 20 px off, otherwise 1 px, and smooth Y
	 * steps 1 px.
	 */
	private void updateCamera(final Racer r, final boolean smooth,
			final boolean smoothY) {
		final int targetX = r.posX - (Midlet.screenWidth - r.width)
				/ 2;
		final int targetY = r.posY - Midlet.panelHeight;
		if (smooth) {
			if (Math.abs(this.cameraX - targetX) > 20) {
				if (this.cameraX < targetX) {
					this.cameraX += Math.max(Math.abs(r.velX), 1);
				} else if (this.cameraX > targetX) {
					this.cameraX -= Math.max(Math.abs(r.velX), 1);
				}
			} else if (this.cameraX < targetX) {
				++this.cameraX;
			} else if (this.cameraX > targetX) {
				--this.cameraX;
			}
		} else {
			this.cameraX = targetX;
		}
		if (smoothY) {
			if (this.cameraY < targetY) {
				++this.cameraY;
			} else if (this.cameraY > targetY) {
				--this.cameraY;
			}
		} else {
			this.cameraY = targetY;
		}
		// Clamps to the map, then wraps a camera that has moved into the top copy down one loop
		// length and clears level.drawn.
		if (this.cameraX < 0) {
			this.cameraX = 0;
		} else if (this.cameraX > this.level.pixelWidth - Midlet.screenWidth) {
			this.cameraX = this.level.pixelWidth - Midlet.screenWidth;
		}
		if (this.cameraY > this.level.pixelHeight
				- Midlet.screenHeight) {
			this.cameraY = this.level.pixelHeight - Midlet.screenHeight;
		}
		if (this.cameraY < 336 - Midlet.screenHeight) {
			this.cameraY += this.level.pixelHeight - 336;
			this.level.drawn = false;
		}
	}

	public final void requestRepaint() {
		this.repaint();
	}

	/**
	 * Draws in layers: map, non-solid sprites, racers and solid sprites, then HUD, message, rival
	 * pointer and any result text from textTable[4 + resultCode].
	 */
	public final void paint(final Graphics graphics) {
		if (!this.errorMessage.equals("")) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(255, 255, 255);
			graphics.drawString(this.errorMessage, 0, 0, 0);
			return;
		}
		// pendingReset stays true only while the panel is shown, since every other paint clears it
		// first.
		Midlet.pendingReset = false;
		if (!this.initialized) {
			this.setFullScreen(true);
			this.initialized = true;
		}
		if (Midlet.showingPanel) {
			Midlet.pendingReset = true;
			LoadingScreen.drawLoading(graphics);
			return;
		}
		if (this.level == null) {
			return;
		}
		this.level.render(graphics, this.cameraX, this.cameraY);
		this.drawEntities(graphics, false);
		final int first;
		if (this.racers[0].state == 2) {
			first = 1;
		} else {
			first = 0;
		}
		// A racer in state 2 is drawn last so it appears above the other and the solid sprites.
		this.racers[first].draw(graphics, this.cameraX, this.cameraY);
		final int second = (first + 1) % 2;
		if (this.racers[second].state == 2) {
			this.drawEntities(graphics, true);
			this.racers[second].draw(graphics, this.cameraX, this.cameraY);
		} else {
			this.racers[second].draw(graphics, this.cameraX, this.cameraY);
			this.drawEntities(graphics, true);
		}
		this.drawRacerHud(graphics, 0);
		if (this.messageRacer > -1) {
			this.drawMessage(graphics);
		}
		this.drawRivalIndicator(graphics);
		if (this.resultCode != -1) {
			Midlet.font.drawString(graphics,
					Midlet.textTable[4 + this.resultCode],
					Midlet.screenWidth / 2, 34, 1, false);
		}
	}

	/**
	 * Draws the sprites of one layer; the sixth drawRegion argument is a transform, 0 for none and
	 * 2 for a mirror, so direction 1 flips the sprite.
	 */
	private void drawEntities(final Graphics graphics, final boolean solidPass) {
		for (int index = 0; index < this.entities.size(); ++index) {
			final Sprite sprite;
			if ((sprite = (Sprite) this.entities.elementAt(index)).alive
					&& sprite.solid == solidPass) {
				int frameRow;
				if (sprite.direction == 0) {
					frameRow = 0;
				} else {
					frameRow = 2;
				}
				int frameCol;
				// Car-type sprites use image 0 when they match the player's car and image 1
				// otherwise, and all pickups share image 14.
				if (sprite.type < 8) {
					if (sprite.type == this.racers[0].carId) {
						frameCol = 0;
					} else {
						frameCol = 1;
					}
				} else if (sprite.type >= 14) {
					frameCol = 14;
				} else {
					frameCol = sprite.type;
				}
				if (Collision.overlaps(sprite.x, sprite.y,
						sprite.getWidth(), sprite.getHeight(),
						this.cameraX, this.cameraY,
						Midlet.screenWidth, Midlet.screenHeight)) {
					graphics.drawRegion(this.spriteImages[frameCol],
							sprite.frame * sprite.getWidth(), 0,
							sprite.getWidth(), sprite.getHeight(),
							frameRow, sprite.x - this.cameraX,
							sprite.y - this.cameraY, 0);
				} else if (sprite.y < 336) {
					graphics.drawRegion(this.spriteImages[frameCol],
							sprite.frame * sprite.getWidth(), 0,
							sprite.getWidth(), sprite.getHeight(),
							frameRow, sprite.x - this.cameraX,
							sprite.y - this.cameraY
									+ (this.level.pixelHeight - 336), 0);
				} else if (sprite.y > this.level.pixelHeight - 336) {
					graphics.drawRegion(this.spriteImages[frameCol],
							sprite.frame * sprite.getWidth(), 0,
							sprite.getWidth(), sprite.getHeight(),
							frameRow, sprite.x - this.cameraX,
							sprite.y - this.cameraY
									- (this.level.pixelHeight - 336), 0);
				}
			}
		}
	}

	private void drawCountdown(final Graphics graphics) {
		final int x = (Midlet.screenWidth - this.girlFrameSize)
				/ 2;
		final int y = (Midlet.screenHeight - this.girlFrameSize) / 4;
		graphics.drawRegion(this.girlImage, this.girlFrameSize
				* this.countdownStage, 0, this.girlFrameSize,
				this.girlFrameSize, 0, x, y, 0);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x - 2, y - 2, this.girlFrameSize + 3,
				this.girlFrameSize + 3);
		graphics.setColor(192, 192, 192);
		graphics.drawRect(x - 1, y - 1, this.girlFrameSize + 1,
				this.girlFrameSize + 1);
	}

	/**
	 * Draws the HUD of one racer (called only with 0): nitro and charge columns, speed arrow, both
	 * portraits, progress bar, laps and the countdown overlay.
	 */
	private void drawRacerHud(final Graphics graphics, final int racer) {
		graphics.drawImage(this.barBackground, 0, Midlet.screenHeight
				- this.barBackground.getHeight(), 0);
		graphics.drawImage(this.barFill, Midlet.screenWidth
				- this.barFill.getWidth(), Midlet.screenHeight
				- this.barFill.getHeight(), 0);
		if (this.racers[racer].nitroCharges > 0) {
			// Bars come from barIndicator columns at x 4 (nitro) and x 18 (charges), cut from the
			// top so they grow upward inside a 34 px slot.
			graphics.drawRegion(this.barIndicator, 4,
					34 - GameTables.nitroBarHeights[this.racers[racer].nitroCharges - 1],
					14, GameTables.nitroBarHeights[this.racers[racer].nitroCharges - 1],
					0, 42, Midlet.screenHeight - 43
							+ (34 - GameTables.nitroBarHeights[this.racers[racer].nitroCharges - 1]), 0);
		}
		// This paint step writes to the racer: any backward speed is reset to 0 here.
		if (this.racers[racer].velY > 0) {
			this.racers[racer].velY = 0;
		}
		int iconFlip = 0;
		int iconIndex;
		int iconX;
		// Speed maps to 0 to 19; above 10 the frame is mirrored with index 10 - n % 10, so 13
		// draws frame 7 flipped and full speed (19) draws frame 1 flipped.
		if ((iconIndex = -this.racers[racer].velY * 19
				/ Racer.maxSpeed()) > 10) {
			iconIndex = 10 - iconIndex % 10;
			iconFlip = 2;
			iconX = GameTables.gaugeCentre
					- GameTables.arrowWidths[iconIndex]
					+ GameTables.arrowPivots[iconIndex]
					- GameTables.arrowOffsets[iconIndex];
		} else {
			iconX = GameTables.gaugeCentre
					- GameTables.arrowPivots[iconIndex]
					+ GameTables.arrowOffsets[iconIndex];
		}
		graphics.drawRegion(this.arrowImage, GameTables.arrowOffsets[iconIndex], 0,
				GameTables.arrowWidths[iconIndex], 24, iconFlip, iconX,
				Midlet.screenHeight - GameTables.gaugeCentre - 16, 0);
		if (this.racers[racer].charges > 0) {
			graphics.drawRegion(this.barIndicator, 18,
					34 - GameTables.chargeBarHeights[this.racers[racer].charges - 1],
					14, GameTables.chargeBarHeights[this.racers[racer].charges - 1],
					0, Midlet.screenWidth - 56, Midlet.screenHeight - 43
							+ (34 - GameTables.chargeBarHeights[this.racers[racer].charges - 1]), 0);
		}
		this.drawRacerSprite(graphics, 0);
		this.drawRacerSprite(graphics, 1);
		this.drawProgressBar(graphics);
		this.drawLapHud(graphics);
		if (this.countdownStage < 3) {
			this.drawCountdown(graphics);
		}
	}

	/**
	 * Draws cells from lapsImage: the label at the top, a 13 by 19 cell for laps done (held at
	 * totalLaps - 1 after finishing), a 7 by 10 cell for totalLaps - 1, and the cell at x 63.
	 */
	private void drawLapHud(final Graphics graphics) {
		int lap;
		if ((lap = this.lapCount[0]) == this.totalLaps) {
			--lap;
		}
		graphics.drawRegion(this.lapsImage, 0, 0, 29, 9, 0, this.hudX - 14,
				this.hudY, 0);
		graphics.drawRegion(this.lapsImage, 13 * lap, 9, 13, 19, 0, this.hudX - 3
				- 13, this.hudY + 9 + 1, 0);
		graphics.drawRegion(this.lapsImage, 7 * (this.totalLaps - 1), 28, 7,
				10, 0, this.hudX + 3 + 4, this.hudY + 9 + 19 - 10, 0);
		graphics.drawRegion(this.lapsImage, 63, 28, 7, 10, 0,
				this.hudX - 3 + 2, this.hudY + 9 + 19 - 10, 0);
	}

	/**
	 * Only shown when the rival and its wrapped copy are both off screen: at the bottom turned 180
	 * degrees (transform 3) when the rival has fewer progress units, otherwise at the top.
	 */
	private void drawRivalIndicator(final Graphics graphics) {
		if (Collision.overlaps(this.racers[1], this.cameraX,
					this.cameraY, Midlet.screenWidth, Midlet.screenHeight)
				|| Collision.overlaps(this.racers[1].posX, this.racers[1].posY
						+ (this.level.pixelHeight - 336),
						this.racers[1].width, this.racers[1].height, this.cameraX,
						this.cameraY, Midlet.screenWidth, Midlet.screenHeight)) {
			return;
		}
		int x;
		if ((x = this.racers[1].posX - this.cameraX) < 0) {
			x = 0;
		} else if (x > Midlet.screenWidth) {
			x = Midlet.screenWidth;
		}
		if (this.wheelCount[1] < this.wheelCount[0]) {
			graphics.drawRegion(this.pointImage, 0, 0, this.pointWidth,
					this.pointHeight, 3, x - this.pointHalfWidth,
					Midlet.screenHeight - this.pointHeight, 0);
		} else {
			int y = 0;
			if (x < this.rampImage.getWidth()
					|| x > Midlet.screenWidth
					- this.rampImage.getWidth()) {
				// Near either side the top pointer drops below the corner images that
				// drawRacerSprite draws there.
				y = this.rampImage.getHeight();
			}
			graphics.drawImage(this.pointImage, x - this.pointHalfWidth,
					y, 0);
		}
	}

	/**
	 * progressImage holds the player marker cell, the rival marker cell and then the track strip;
	 * the rival is drawn first so the player's marker covers it when they meet.
	 */
	private void drawProgressBar(final Graphics graphics) {
		graphics.drawRegion(this.progressImage, this.progressHeight * 2, 0,
				this.progressTrackWidth, this.progressHeight, 0,
				Midlet.halfScreenWidth
						- this.progressImage.getWidth() / 2
						+ this.progressHeight, Midlet.screenHeight
						- this.progressHeight, 0);
		graphics.drawRegion(this.progressImage, this.progressHeight, 0,
				this.progressHeight, this.progressHeight, 0, Midlet.halfScreenWidth
						- this.progressMid + this.wheelCount[1],
				Midlet.screenHeight - this.progressHeight, 0);
		graphics.drawRegion(this.progressImage, 0, 0, this.progressHeight,
				this.progressHeight, 0, Midlet.halfScreenWidth
						- this.progressMid + this.wheelCount[0],
				Midlet.screenHeight - this.progressHeight, 0);
	}

	private void drawRacerSprite(final Graphics graphics, final int racer) {
		// Jitter offsets indexed by skidFrame, which must stay between 0 and 15.
		final byte[] animDx = { 0, 0, 0, -1, -1, 1, -1, 1, 1, 1, -1, 0, 1, 1, 0,
				1 };
		final byte[] animDy = { -1, -1, 1, 0, 0, 1, -1, 0, 0, -1, 0, 0, -1, -1,
				1, 1 };
		int spriteX = 3 + animDx[this.racers[racer].skidFrame];
		int rampX = 0;
		int indicatorX = 48;
		int rampFlip = 0;
		// Racer 1 is mirrored to the right edge; anchor 24 is Graphics.TOP | Graphics.RIGHT, so
		// its images hang left of that edge.
		if (racer == 1) {
			spriteX = Midlet.screenWidth - spriteX;
			indicatorX = Midlet.screenWidth - 48 - 4;
			rampX = Midlet.screenWidth;
			rampFlip = 2;
		}
		if (racer == 1) {
			graphics.drawRegion(this.characterImages[racer],
					this.frameIndex[racer] * 42, 0, 42, 42, 0, spriteX - 42,
					3 + animDy[this.racers[racer].skidFrame], 0);
			// In state 3 the damage overlay blinks on every third skid frame.
			if (this.racers[racer].state == 3
					&& this.racers[racer].skidFrame % 3 == 0) {
				graphics.drawImage(this.damageImage, spriteX, 3, 24);
			}
			graphics.drawRegion(this.rampImage, 0, 0, 55, 47, rampFlip, rampX, 0,
					24);
		} else {
			graphics.drawRegion(this.characterImages[racer],
					this.frameIndex[racer] * 42, 0, 42, 42, 0, spriteX,
					3 + animDy[this.racers[racer].skidFrame], 0);
			if (this.racers[racer].state == 3
					&& this.racers[racer].skidFrame % 3 == 0) {
				graphics.drawImage(this.damageImage, spriteX, 3, 0);
			}
			graphics.drawRegion(this.rampImage, 0, 0, 55, 47, rampFlip, rampX, 0,
					0);
		}
		int barHeight;
		// Health fills up to 37 px scaled by Racer.maxHealth(racer); for example half of the
		// maximum gives 18 px, drawn upward from the bottom.
		if ((barHeight = this.racers[racer].health * 37
				/ Racer.maxHealth(racer)) > 0) {
			graphics.drawRegion(this.barIndicator, 32, 37 - barHeight, 4,
					barHeight, 0, indicatorX, 4 + (37 - barHeight), 0);
		}
	}

	/**
	 * Keys are ignored during the end pause; while the panel shows, any key sets Midlet.paused and
	 * closes the panel if no game is playing.
	 */
	public final void keyPressed(final int keyCode) {
		if (this.endTimer > 0) {
			return;
		}
		if (Midlet.showingPanel) {
			if (!Midlet.playing) {
				Midlet.showingPanel = false;
			}
			Midlet.paused = true;
			return;
		}
		final int action = KeyMapper.mapKey(keyCode, this);
		if (this.countingDown) {
			return;
		}
		// Up boosts and down brakes.
		if (action == KeyMapper.right) {
			this.rightHeld = true;
		} else if (action == KeyMapper.left) {
			this.leftHeld = true;
		} else if (action == KeyMapper.up) {
			this.upHeld = true;
		} else if (action == KeyMapper.down) {
			this.downHeld = true;
		} else if (action == KeyMapper.fire) {
			this.fireHeld = true;
		} else if ((action == KeyMapper.softRight || action == KeyMapper.softLeft)
				&& this.countdownStage > 2 && this.resultCode == -1) {
			this.midlet.finishLevel(2);
		}
	}

	public final void keyReleased(final int keyCode) {
		if (Midlet.showingPanel || this.countingDown) {
			return;
		}
		final int action = KeyMapper.mapKey(keyCode, this);
		if (action == KeyMapper.right) {
			this.rightHeld = false;
		} else if (action == KeyMapper.left) {
			this.leftHeld = false;
		} else if (action == KeyMapper.up) {
			this.upHeld = false;
		} else if (action == KeyMapper.down) {
			this.downHeld = false;
		} else if (action == KeyMapper.fire ||
			action == KeyMapper.softRight
				|| action == KeyMapper.softLeft) {
			this.fireHeld = false;
		}
	}

	private void resetKeys() {
		this.rightHeld = false;
		this.leftHeld = false;
		this.upHeld = false;
		this.downHeld = false;
		this.fireHeld = false;
	}

	private void clearMessage() {
		this.messageRacer = -1;
	}

	private void drawMessage(final Graphics graphics) {
		Midlet.font.drawWrapped(graphics, this.messageText,
				Midlet.screenWidth / 2, 2, Midlet.screenWidth
						- 2 * this.rampImage.getWidth() + 20, 1, false);
	}

	/**
	 * Shows text for ticks game ticks; racer is stored only to mark a message as active.
	 */
	private void showMessage(final String text, final int racer,
			final int ticks) {
		this.messageRacer = (byte) racer;
		this.messageTicks = ticks;
		this.messageText = text;
	}

	/**
	 * Places a pickup of kind 14 + type at tile coordinates, turned into pixels by the 28 px tile
	 * size.
	 */
	private void spawnEntity(final int x, final int y, final int type) {
		this.acquireEntity().init(x * 28, y * 28, 14 + type, -1,
				0, -1);
	}

	/**
	 * Because run clears visible after each tick, hiding the screen during play ends the level
	 * unless no tick has run since the last showNotify.
	 */
	private void autoPause() {
		if (!this.visible && Midlet.inGame) {
			this.midlet.finishLevel(2);
		}
	}

	public final void hideNotify() {
		this.autoPause();
	}

	public final void showNotify() {
		this.visible = true;
		this.requestRepaint();
		// Clears held keys, since key releases that happen while hidden are not delivered here.
		this.resetKeys();
	}

	/**
	 * Reads /maps/level<n>.mug as a list of values: size, theme, two racer starts, tile rows,
	 * object triples and spawn triples; everything is moved down 12 rows to make room for the wrap
	 * copy.
	 */
	private void loadLevel(final int levelIndex, final int levelSetOverride,
			final int racer0Kind, final int racer1Kind) {
		try {
			this.level.release();
			this.level = null;
		} catch (Exception ex) {
		}
		this.racers = new Racer[2];
		final DataReader reader = new DataReader(
				new StringBuffer().append("/maps/level").append(levelIndex)
						.append(".mug").toString());
		try {
			final int mapWidth = reader.readValue();
			final int mapHeight = reader.readValue();
			int theme = reader.readValue();
			// Any value other than -1 replaces the file's theme; the call in loadAssets passes 0.
			if (levelSetOverride != -1) {
				theme = levelSetOverride;
			}
			this.level = new TileMap(mapWidth, mapHeight + 12, levelIndex,
					theme);
			final int startX0 = reader.readValue();
			final int startY0 = reader.readValue();
			this.racers[0] = new Racer(this.level, racer0Kind, startX0,
					startY0 + 12);
			final int startX1 = reader.readValue();
			final int startY1 = reader.readValue();
			this.racers[1] = new Racer(this.level, racer1Kind, startX1,
					startY1 + 12);
			for (int row = 12; row < this.level.height; ++row) {
				for (int col = 0; col < this.level.width; ++col) {
					this.level.tile[col][row] = (byte) reader.readValue();
					// Tile 13 marks the left edge and tile 14 the right edge of the track; if
					// several cells carry them, the last one read wins.
					if (this.level.tile[col][row] == 13) {
						this.leftBound = col * 28;
					}
					if (this.level.tile[col][row] == 14) {
						this.rightBound = (col + 1) * 28;
					}
				}
			}
			// the first 12 rows repeat the last 12 so the track can wrap
			for (int row = 0; row < 12; ++row) {
				for (int col = 0; col < this.level.width; ++col) {
					this.level.tile[col][row] = this.level.tile[col][this.level.height - 12
							+ row];
					if (this.level.tile[col][row] == 12) {
						this.checkpointY = row * 28;
					}
				}
			}
			this.level.objectCount = reader.readValue();
			this.level.allocateObjects();
			for (int index = 0; index < this.level.objectCount; ++index) {
				final int objX = reader.readValue();
				final int objY = reader.readValue();
				// Object and spawn types are stored one higher in the file than they are used.
				final int objType = reader.readValue() - 1;
				this.level.placeObject(index, objType, objX, objY + 12);
			}
			final int spawnCount = reader.readValue();
			for (int index = 0; index < spawnCount; ++index) {
				final int spawnX = reader.readValue();
				final int spawnY = reader.readValue();
				int spawnType;
				// File type 7 becomes a type-11 sprite starting half its width beyond a random
				// side; types 2 to 5 become pickups 15 to 18, and other types are skipped.
				if ((spawnType = reader.readValue() - 1) == 6) {
					int side;
					int spawnPos;
					if ((side = Midlet.randomRange(0, 1)) == 0) {
						spawnPos = -GameTables.spriteWidths[11] / 2;
					} else {
						spawnPos = this.level.pixelWidth + GameTables.spriteWidths[11] / 2;
					}
					this.acquireEntity().init(spawnPos, (spawnY + 12) * 28, 11, -1,
							side, -1);
				} else if (spawnType >= 1 && spawnType <= 4) {
					this.spawnEntity(spawnX, spawnY + 12, spawnType);
				}
			}
			reader.close();
		} catch (Exception ex2) {
			this.errorMessage = new StringBuffer().append("map ")
					.append(ex2.toString()).toString();
		}
	}
}
