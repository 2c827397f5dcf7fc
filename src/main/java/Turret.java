/*
 * Loads a stationary boss part from a binary level stream, then draws, ticks and damages it
 * according to its type code. load reads a fixed record of signed bytes and shorts and scales
 * health by difficulty. It converts both the collision position and the tile draw position through
 * the sprite's default orientation. paint re-transforms the tile point through the owning boss's
 * orientation and screen offset. onCollide sets hitTimer to 60 and update lowers it, so paint
 * shows the alternate low bit for a few ticks after a hit; destroyed default-type pieces keep
 * emitting smoke from their tile.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Turret extends Entity {
	
	public int hp;
	public int maxHp;
	public int type;
	public int tileY;
	
	Vector targets;
	int flags;
	
	private int animFrame;
	private int tileX;
	
	Enemy owner;
	/**
	 * Set to 60 by onCollide and lowered by 30 in update; paint sets its low bit while this is
	 * zero or more, so one hit shows through three update calls (60, 30, 0).
	 */
	private int hitTimer;
	
	public static Turret load( DataInputStream inp, Enemy owner ) throws IOException
	{
		Turret t = new Turret();
		t.owner = owner;
		
		// Each byte is signed, so positions and sizes range from -128 to 127 before the
		// orientation transform below.
		t.posX = inp.readByte();
		t.posY = inp.readByte();	
		t.width = inp.readByte();		
		t.height = inp.readByte();
		t.maxHp= inp.readShort();
		
		// Both harder difficulties add 125 percent, so a stored 40 becomes 40 + 50 = 90.
		if( GameState.difficulty == 1 )
			t.maxHp += t.maxHp * 125 / 100;
		else if( GameState.difficulty == 2 )
			t.maxHp += t.maxHp * 125 / 100;

		t.hp = t.maxHp;
		
		// top byte holds the count of valid entries, the low bytes the entries
		int linkCount = 0;
		int link0,link1,link2;
		// A negative byte marks an unused slot and is not counted, but it is still packed masked
		// to 0xff, so link0 = -1 leaves 0xff in the low byte.
		if( (link0=inp.readByte()) >= 0 )
			linkCount++;
		if( (link1=inp.readByte()) >= 0 )
			linkCount++;
		if( (link2=inp.readByte() ) >= 0 )
			linkCount++;
		t.flags = (linkCount<<24)|((link2<<16)&0x00ff0000)|((link1<<8)&0x0000ff00)|(link0&0x000000ff);
		t.tileX = inp.readByte();
		t.tileY = inp.readByte();
		t.spriteId = inp.readShort();
		t.type = inp.readByte();

		// unused byte
		inp.readByte();
		// Byte value 1 gives depth -1; any other value gives depth 1.
		if( inp.readByte() == 1 )
			t.depth = -1;
		else
			t.depth = 1;
		
		int baseHeading = Entity.defaultOrientation(t.spriteId);
		int[] coors = HG.computeOffset(t.posX, t.posY, baseHeading);
		t.posX = coors[0];
		t.posY = coors[1];

		coors = HG.computeOffset(t.tileX, t.tileY, baseHeading);
		t.tileX = coors[0];
		t.tileY = coors[1];
		t.isStatic = true;
		t.isDynamic = false;
		t.hitTimer = 0;
		HG.requestImages(t.spriteId, 1);
		// Type 6 draws sprite 57 once its hp reaches zero, so that sprite is marked as used as
		// well.
		if( t.type == 6 )
			HG.requestImages(57, 1);
		return t;
	}
	
	public final void paint( Graphics g )
	{
		owner.updateDrawPos();
		// updateDrawPos runs first so the boss's screenX and screenY are current when the tile
		// offset is added.
		int[] coor = HG.computeOffset(this.tileX, this.tileY, owner.orientation);
		int paintx = coor[0] + owner.screenX;
		int painty = coor[1] + owner.screenY;
		
		switch( this.type )
		{
			case 2:
			if( this.animation != null )
			{
				this.animation.draw( g, paintx, painty );
				return;
			}
			HG.drawSprite( g, paintx, painty, this.spriteId, 0, 0 );
			break;
			case 6:
			{
				if( hp <= 0 )
				{	
					HG.drawSprite( g, paintx, painty, 57, 0, 0 );
					break;
				}
				// Transform flags sit above the low four bits; the low bit is 1 while hitTimer
				// is zero or more.
				int p = GameState.getFrame( owner.orientation, this.spriteId )<<4;
				
				p |= this.hitTimer >= 0 ? 1 : 0;
				
				HG.drawSprite( g, paintx, painty, this.spriteId, 0, p );
				break;
			}
			case 4:
			int p = GameState.getFrame( owner.orientation, this.spriteId )<<4;
			// Type 4 puts its cycling frame from updateLogic in the low bits instead of the hit
			// bit.
			p |= this.animFrame;
			HG.drawSprite( g, paintx, painty, this.spriteId, 0, p );
			break;
			case 5:
			if( this.animation != null )
				this.animation.draw( g, paintx, painty );
			break;
			default:
			if( hp <= 0 )
				return;
			p = GameState.getFrame( owner.orientation, this.spriteId )<<4;
			p |= this.hitTimer >= 0 ? 1 : 0;
			// <<5>>10 divides the fixed-point offset by 32 to get pixels, so 320 gives 10.
			paintx += this.drawOffsetX<<5>>10;
			painty += this.drawOffsetY<<5>>10;
			HG.drawSprite( g, paintx, painty, this.spriteId, 0, p );
			break;
		}
	}
		
	public final void update( )
	{
		// For types 6, 7 and the default, updateLogic subtracts another 30, so a frame that calls
		// both lowers the timer by 60.
		this.hitTimer -= 30;
		
		switch( this.type )
		{
			case 4:
			case 2:
			case 5:	this.updateLogic(); break;
			case 6: break;
			case 7:	if( hp > 0 )
					this.stepMotion(); break;
			default:
			{
				if( hp <= 0 )
				{
					// Every fourth frame a destroyed piece spawns smoke at its tile point,
					// scaled to world units (times 32) and offset by the boss position, rotated
					// randomly by -20 to 20.
					if( GameState.frameCount % 4 == 0 )
					{
						int smokeId = Shape.getAttribute( 0, 106 );
						int smokeAngle = HG.randomRange( -20, 20 );
						int[] coor = HG.computeOffset( tileX, tileY, owner.orientation );
						Effect.spawn( (coor[0]<<10)/32 + owner.posX, (coor[1]<<10)/32 + owner.posY,
							 smokeId, null, smokeAngle, 1, 0, 90, depth, this, false, null );
					}
				}
			}
		}
	}
	
	public final void updateLogic( )
	{
		int size = targets.size();
		
		// Dead targets are removed in place; i steps back so the element shifted into slot i is
		// checked too.
		for( int i = 0; i < size; i++ )
		{
			Turret t = (Turret)targets.elementAt( i );

			if( t.hp <= 0 )
			{
				targets.removeElementAt(i);
				size = targets.size();
				i--;
			}
		}

		switch( this.type )
		{
			case 4:
			{
				// The frame advances every fifth call (150 / 30) and wraps to 0 at the value in
				// entry 1 of the sprite's 15-value record.
				frameTimer -= 30;
				if( frameTimer <= 0 )
				{
					animFrame++;
					if( animFrame >= HG.table[( spriteId * 15 ) + 1] )
						animFrame = 0;
					frameTimer = 150;
				}
				break;
			}
			case 5:
			case 2: 	this.updateAnimation(); break;
			case 6:
			{
				if( hp <= 0 )
					return;
				hitTimer -= 30;
				// A collision search runs only while the target list is empty.
				if( targets.size() == 0 )
					updateCollision( false );
				break;
			}
			case 7:
			{
				if( hp > 0 )
				{
					this.stepMotion();
					hitTimer -= 30;
					if( targets.size() == 0 )
						updateCollision( false );
				}
				break;
			}
			default:
			{
				if( hp <= 0 )
				{
					if( GameState.frameCount % 4 == 0 )
					{
						int smokeId = Shape.getAttribute( 0, 106 );
						int smokeAngle = HG.randomRange( -20, 20 );
						int[] coor = HG.computeOffset( tileX, tileY, owner.orientation );
						Effect.spawn( (coor[0]<<10)/32 + owner.posX, (coor[1]<<10)/32 + owner.posY,
							 smokeId, null, smokeAngle, 1, 0, 90, depth, this, false, null );
					}
					return;
				}
				hitTimer -= 30;
				if( targets.size() == 0 )
					updateCollision( false );
			}
		}
	}
	
	public final void setView( AnimationLoader gfx )
	{
		this.animation = gfx;
	}
	
	public final boolean onCollide( Entity hitBy )
	{
		// Camera and Popup contacts are refused with false and leave hp and hitTimer untouched.
		if( hitBy instanceof Camera || hitBy instanceof Popup )
			return false;
		this.hitTimer = 60;
		if( owner.changingPhase == false 	)
		{	
			this.hp -= hitBy.damage;
			
			// hp is clamped so a destroyed piece holds exactly 0.
			if( this.hp < 0 )
				this.hp = 0;
		}
		if( hitBy instanceof Effect )
			hitBy.onCollide( this );
		return true;
	}
	
	private Turret( )
	{
	}
	
	protected final void syncBounds( )
	{
		int[] coor = HG.computeOffset( this.posX, this.posY, owner.orientation );
		int x = coor[0], y = coor[1];

		// The boss's offset from the view is shifted from world units to pixels; y is flipped to
		// count up from the screen bottom, then the transformed corner y is added.
		this.left = x + ( ( owner.posX - GameState.cameraX )<<5>>10);
		this.top = GameState.screenHeight - ( ( owner.posY - GameState.cameraY)<<5>>10) + y;	
		this.right = this.left+ this.width;
		this.bottom = this.top + this.height;
	}
}
