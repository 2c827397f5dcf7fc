/*
 * Creates a hovering attacker that takes a slot around the camera, eases into it, fires volleys
 * while the camera attacks, and drops away once its health is spent. create reads sprite, size,
 * health, damage and animation from the Shape parameter tables, picks a slot through
 * positionOnPlayer and registers the popup with GameState. updateMovement is a state machine: states 3
 * and 8 ease toward the slot target, 2 and 9 hold it and fall back to easing when the camera
 * moves, 6 flies off along angle, and 7 stays parked at a far negative x. onCollide scales damage
 * by difficulty, updateLogic switches to state 6 at zero hp, and script waits are released on path
 * end, on leaving the screen and on each hit.
 */
import javax.microedition.lcdui.Graphics;

public final class Popup extends Entity {
	
	/**
	 * Slot index around the camera, 0 to 4, or -1 until positionOnPlayer asks the camera for one.
	 */
	int slot;
	/**
	 * Offset of the slot from the camera position, in world units of 32 per pixel.
	 */
	private int offsetX, offsetY;
	private int targetX, targetY;
	/**
	 * Counts down by 30 in states 3 and 8; when it runs out the target is recomputed and it
	 * restarts at 80, which is every third call.
	 */
	private int waitTimer;
	private int shakeTimer, shakeAmount;
	private int shakeX, shakeY;
	boolean active;
	/**
	 * volleyDelay counts down by 30 per updateLogic call; a volley needs it at zero or below, and
	 * fireVolley refills it.
	 */
	private int hp, volleyDelay;
	int typeId;
	
	public static Popup create( int id, boolean snap )
	{
		Popup p = new Popup();

		p.typeId = id;
		p.depth = 49;
		p.spriteId = Shape.getAttribute( p.typeId, 0 );
		// Sprite record entries 4 and 5 are pixel sizes; <<10 then /32 scales them to world units,
		// so 20 pixels becomes 640.
		p.width = (HG.table[( p.spriteId * 15 ) + 4]<<10) / 32;
		p.height = (HG.table[( p.spriteId * 15 ) + 5]<<10) / 32;
		p.moveLimit = GameState.player.getScaledSpeed();
		p.hp = Shape.getAttribute( p.typeId, 8 );
		p.damage = Shape.getAttribute( p.typeId, 17 );
		p.targetFacing = 0;
		p.orientation = 0;
		p.defaultAnimation = AnimationLoader.load( Shape.getAttribute(id, 100) );
		p.animation = p.defaultAnimation;		
		// slot still holds its default 0 during this setState call; after it is reset to -1, the
		// positionOnPlayer call below asks the camera for a slot and recomputes offsets and
		// targets.
		p.setState( 3, 0 );
		p.slot = -1;
		p.isStatic = false;
		p.isDynamic = true;
		p.active = true;
		p.drawOffsetX = 0;
		p.velocityX = 0;
		p.drawOffsetY = 0;
		p.velocityY = 0;

		p.positionOnPlayer( false );
		// With snap the popup starts on its slot in holding state 2, and the targets are cleared
		// to -1.
		if( snap )
		{
			p.posX = p.targetX;
			p.posY = p.targetY;
			p.targetX = -1;
			p.targetY = -1;
			p.mode = 2;
		}
		
		GameState.register( p );

		return p;
	}
	
	public final void update( )
	{
		Camera c = GameState.player;
		this.updateMovement( );

		
		// Bit 0x100 asks to be told when the popup leaves the screen: clearing it makes this fire
		// once, waits on code 100 are released, and the popup is removed and marked dead.
		if( isOnScreen() == false && (flags & 0x100) == 0x100  )
		{
			flags -= 0x100;
			ScriptRunner.releaseWait( 100, this );
			c.removeChild( this );
			alive = false;
		}
		updateCollision( true );
		
		// Below half health the param-106 smoke effect spawns at the popup on every call, rotated
		// 160 to 200, one depth step below it.
		if( getHealthPercent() < 50 )
		{
			int smokeId = Shape.getAttribute( this.typeId, 106 );
			int smokeAngle = HG.randomRange( 160, 200 );
			Effect.spawn( posX, posY, smokeId, null, smokeAngle, 1, 0, 90, depth-1, this, false, null );
		}
		
		updateAnimation();
	}
	
	public final void updateLogic( )
	{
		Camera c = GameState.player;
		
		// The state and alive checks make this switch happen only once; angle 180 is the direction
		// state 6 travels.
		if( this.hp <= 0 && mode != 6 && alive )
		{
			this.mode = 6;
			this.targetFacing = 180;
		}
		this.updateMovement( );
		
		if( isOnScreen() == false && (flags & 0x100) == 0x100  )
		{
			flags -= 0x100;
			ScriptRunner.releaseWait( 100, this );
			
			// With 0x400 set the popup is moved to x -10240 and stays registered with the camera.
			if( (flags & 0x400) == 0x400 ) //don't despawn
				this.posX = -10240;
			else
			{
				c.removeChild( this );
				alive = false;
			}
		}
		
		if( volleyDelay > 0 )
			volleyDelay -= 30;
		
		// A volley fires only while the camera reports attacking, the popup is active and the
		// delay has run out.
		if( c.isAttacking() && active && volleyDelay <= 0 )
			fireVolley( );
		updateCollision( false );
		
		if( getHealthPercent() < 50 )
		{
			int smokeId = Shape.getAttribute( this.typeId, 106 );
			int smokeAngle = HG.randomRange( 160, 200 );
			Effect.spawn( posX, posY, smokeId, null, smokeAngle, 1, 0, 90, depth-1, this, false, null );
		}
		
		updateAnimation();
	}
	
	public final void paint( Graphics g )
	{
		this.updateDrawPos();
		// The optional param-19 emblem is drawn first, so the sprite or animation lies over it.
		int emblemID = Shape.getAttribute( this.typeId, 19 );
		
		if( emblemID >= 0 )
		{
			int p = GameState.getFrame( orientation, emblemID )<<4;
			
			HG.drawSprite( g, this.screenX + ( this.depth>>1 ), this.screenY + ( this.depth>>1 ), emblemID, 0, p );
		}
		
		// An animation, when present, replaces every sprite-drawing branch below.
		if( this.animation != null )
		{
			this.animation.draw( g, this.screenX, this.screenY );
			return;
		}
		else
		{
			int p = GameState.getFrame( orientation, spriteId )<<4;
			int type = Shape.getAttribute( typeId, 1 );
			
			if( type == 1 ) //shaking
			{
				// The phases alternate: after a shake it rests for 750 with amount 0, after a rest
				// it shakes for 250 with a random amount of 5 to 15.
				shakeTimer -= 30;

				if( shakeTimer <= 0 )
				{	
					if( shakeAmount > 0 )
					{	
						shakeAmount = 0;
						shakeTimer = 750;
					}
					else
					{
						shakeAmount = HG.randomRange( 5, 15 );
						shakeTimer = 250;
					}
				}

				if( shakeAmount > 0 )
				{
					// New offsets are picked on even frames only, so each offset holds for two
					// frames.
					if( GameState.frameCount % 2 == 0 )
					{	
						shakeX = HG.randomRange( -shakeAmount, shakeAmount );
						shakeY = HG.randomRange( -shakeAmount, shakeAmount );
					}
					HG.drawSprite( g, this.screenX + shakeX, this.screenY + shakeY, this.spriteId, 0, p );
					return;
				}
			}
			else if( type == 2 )
			{
				Camera c = GameState.player;
				// The laser is drawn only in states 8 and 9 and only while the popup's posY is
				// smaller than the camera's.
				if( posY < c.posY && ( mode == 8 || mode == 9 ) )
				{
					c.updateDrawPos( );
					// Table row 0, columns 0 and 1, give the pixel offset of the laser's end on
					// the popup; fireVolley uses the same row for its first shot.
					int laserOffsetX = Shape.getAttribute( typeId, 0, 0 );
					int laserOffsetY = Shape.getAttribute( typeId, 0, 1 );
			
					// The clip is reset to the whole screen so the line can reach the camera
					// wherever it is.
					g.setClip( 0, 0, GameState.screenWidth, GameState.screenHeight );	

					g.setColor( GameState.palette[32] );
					g.drawLine( c.screenX, c.screenY, this.screenX + laserOffsetX, this.screenY + laserOffsetY );	

					// Two lines in a second color, one pixel to each side, frame the center line.
					g.setColor( GameState.palette[33] );
					g.drawLine( c.screenX + 1, c.screenY, this.screenX + laserOffsetX + 1, this.screenY + laserOffsetY );	
					g.drawLine( c.screenX - 1, c.screenY, this.screenX + laserOffsetX - 1, this.screenY + laserOffsetY );	
				}
			}
			
			HG.drawSprite( g, this.screenX, this.screenY, this.spriteId, 0, p );
		}
	}
	
	public final void setSpeed( int speed )
	{
		this.moveLimit = speed;
	}
	
	public final void setState( int state, int d )
	{
		this.mode = state;
		
		if( state == 6 ) //death
		{
			// A non-negative d is the fall angle; -1 derives it from the slot, e.g. slot 0 falls
			// at 270 and slot 2 at 245, while slot 4 keeps the current angle.
			if( d >= 0 )
				this.targetFacing = d;
			else
			{
				switch( slot )
				{
					case 0: //left
						this.targetFacing = 270;
						break;
				
					case 1: //right
						this.targetFacing = 90;
						break;
					
					case 2:
						this.targetFacing = 180 + 65;
						break;
					
					case 3:
						this.targetFacing = 180 - 25;
						break;
					
				}
			}
			
		}
		else if( state == 3 || this.mode == 8 )
		{	
			// With d 0 the popup drops in from GameState.cameraY - c.height; any other d only recomputes
			// the target, so it eases from where it is.
			positionOnPlayer( d != 0 );
			this.waitTimer = 80;
		}
	}
	
	private Popup( )
	{
	}
	
	private void positionOnPlayer( boolean instant )
	{
		Camera c = GameState.player;
		// A quarter of the camera width is used as extra spacing on both axes.
		int spacing = c.width>>2;
		
		// A slot is requested from the camera only once; later calls reuse it.
		if( slot == -1 )
			slot = c.findSlot( );

		// A slot outside 0 to 4 leaves the offsets and targets unchanged.
		switch( slot )
		{
			case 0: //left
				// With a camera 1280 wide and a popup 640 wide, spacing is 320 and offsetX =
				// -(1920>>1) - 320 = -1280.
				this.offsetX = -( ( c.width + this.width )>>1 ) - spacing;
				this.offsetY = -( c.height>>2 );
				this.targetX = c.posX + offsetX;
				this.targetY = c.posY + offsetY;
				// Without instant the popup keeps the target x but starts at GameState.cameraY -
				// c.height, then state 3 eases it to targetY.
				if( instant == false )
				{
					this.posX = this.targetX;
					this.posY = GameState.cameraY - c.height;
				}
				break;
				
			case 1: //right
				this.offsetX = ( ( c.width + this.width )>>1 ) + spacing;
				this.offsetY = -( c.height>>2 );
				this.targetX = c.posX + offsetX;
				this.targetY = c.posY + offsetY;
				if( instant == false )
				{
					this.posX = this.targetX;
					this.posY = GameState.cameraY - c.height;					
				}
				break;
				
			case 2:
				// Slots 2 and 3 use half the horizontal spacing of slots 0 and 1, and a vertical
				// offset clearing both heights plus spacing.
				this.offsetX = -( ( c.width + this.width )>>2 ) - spacing;
				this.offsetY = -( ( c.height + this.height )>>1 ) - spacing;
				this.targetX = c.posX + offsetX;
				this.targetY = c.posY + offsetY;
				if( instant == false )
				{
					this.posX = this.targetX;
					this.posY = GameState.cameraY - c.height;	
				}
				break;
				
			case 3:
				this.offsetX = ( ( c.width + this.width )>>2 ) + spacing;
				this.offsetY = -( ( c.height + this.height )>>1 ) - spacing;
				this.targetX = c.posX + offsetX;
				this.targetY = c.posY + offsetY;
				if( instant == false )
				{
					this.posX = this.targetX;
					this.posY = GameState.cameraY - c.height;		
				}
				break;
			case 4:	//above 
				this.offsetX = 0;
				this.offsetY = -( ( c.height + this.height )>>1 ) - spacing;
				this.targetX = c.posX + offsetX;
				this.targetY = c.posY + offsetY;
				if( instant == false )
				{
					this.posX = this.targetX;
					this.posY = GameState.cameraY - c.height;					
				}
				break;
		}
	}
	
	private void updateMovement( )
	{	
		stepMotion();
		Camera c = GameState.player;
		int speed = this.moveLimit;
		
		// A finished path stops the popup in state 0 with zero speed and releases waits on code
		// 0x68.
		if( moveTowardTarget( speed ) )
		{
			this.mode = 0;
			this.target = null;
			this.moveLimit = 0;
			ScriptRunner.releaseWait( 0x68, this );
		}
		
		switch( mode )
		{
			case 2:
			{
				this.posX = c.posX + this.offsetX;
				// x follows the camera; when the camera is not busy and its y has moved, state 3
				// is re-entered with d -1, so the popup eases rather than dropping in again.
				if( c.isBusy() )
					return;
				int heldY = c.posY + this.offsetY;
				if( heldY != this.posY )
					this.setState( 3, -1 );
				
				break;
			}
			case 3:
				this.waitTimer -= 30;
				if( this.waitTimer <= 0 )
				{
					this.positionOnPlayer( true );
					this.waitTimer = 80;
				}
				this.posX  = GameState.player.posX + this.offsetX;
				
				
				// Each call moves 10 percent of the remaining distance, capped at speed: 500 left
				// with speed 30 moves 30, 80 left moves 8, and under 10 left the step rounds to 0,
				// so y snaps on and state 2 begins with the recoil speed.
				int stepY = ( this.targetY - this.posY ) * 10 / 100;
				int distY = Math.abs(stepY );
				int y = Math.min( distY, speed );
				if( distY < y || stepY == 0 )
				{
					this.posY = this.targetY;
					this.mode = 2;
					this.moveLimit = GameState.player.getScaledSpeed();
				}
				else
				{	
					if( stepY < 0 )
						y = -y;
					this.posY += y;
				}
				break;
			case 6:	//death
				int angle = this.targetFacing;	
				// The movement along angle is divided by 255 to scale the HG.sin and HG.cos
				// results.
				if( this.moveLimit > 0 )
				{
					this.posX += (speed * HG.sin( angle ))/255;
					this.posY += (speed * HG.cos( angle ))/255;
				}
				// Leaving the screen parks the popup at x -5120 in state 7; it is removed only if
				// hp is spent, so one sent to state 6 with health left stays parked.
				if( isOnScreen() == false )
				{
					this.posX = -5*1024;
					this.mode = 7;
					if( this.hp <= 0 )
					{
						c.removeChild( this );
						this.alive = false;
					}	
				}
				break;
			case 7:
				this.posX = -5*1024;
				break;
			case 8:
				{
					this.waitTimer -= 30;
					if( this.waitTimer <= 0 )
					{
						this.positionOnPlayer( true );
						this.waitTimer = 80;
					}				
					// x eases the same way as y does in state 3, with stepY and distY reused for
					// the x axis; reaching both targets switches to holding state 9.
					stepY = ( this.targetX - this.posX ) * 10 / 100;
					distY = Math.abs(stepY );
					int step = Math.min( distY, speed );
					if( distY < step || stepY == 0 )
						this.posX = this.targetX;
					else
					{	
						if( stepY < 0 )
							step = -step;
						this.posX += step;
					}
					stepY = ( this.targetY - this.posY ) * 10 / 100;
					distY = Math.abs(stepY );
					step = Math.min( distY, speed );
					if( distY < step || stepY == 0 )
							this.posY = this.targetY;
					else
					{	
						if( stepY < 0 )
							step = -step;
						this.posY += step;
					}
					if( this.posX == this.targetX && this.posY == this.targetY )
					{
						this.mode = 9;
						this.moveLimit = GameState.player.getScaledSpeed();	
					}	
				}
				break;
			case 9:
				// Like state 2 but both axes are compared, falling back to state 8 when the camera
				// moves.
				if( c.isBusy() )
					return;
				int heldY = c.posY + this.offsetY;
				int heldX = c.posX + this.offsetX;

				if( (heldY != this.posY || heldX != this.posX) )
					this.setState( 8, -1 );
				break;
		}
	}
	
	public final void fireVolley( )
	{
		int id = this.typeId;
		
		// Row 0, column 5 holds the shot count; each row i gives that shot's pixel offset, scaled
		// to world units, with y subtracted so a positive table offset lowers posY.
		int numShots = Shape.getAttribute( id, 0, 5 );
		int type = Shape.getAttribute( id, 101 );
		
		for( int i = 0; i < numShots; i++ )
		{
			int offsetX = Shape.getAttribute( id, i, 0 );
			int offsetY = Shape.getAttribute( id, i, 1 );
			
			Effect.spawn( posX + (offsetX<<10)/32, posY - (offsetY<<10)/32, type, this, orientation, 1, 0, -1, depth-1, this, false, null );
		}
		// The next volley waits a random time between params 6 and 7.
		volleyDelay = HG.randomRange( Shape.getAttribute( id, 6 ), Shape.getAttribute( id, 7 ) );
	}

	public final void setProperty( int key, int value )
	{
		switch( key )
		{
			// Key 0 sets hp to a percentage of the param-8 maximum, so 200 at 50 gives 100; key 1
			// takes value as a raw speed, and other keys do nothing.
			case 0: this.hp = Shape.getAttribute( this.typeId, 8 ) * value / 100; break;
			case 1: this.moveLimit = value; break;
		}
	}

	protected final boolean onCollide( Entity other )
	{
		// Effects are told about the hit first; other entities are refused with false when
		// param 1 is 1, the shaking kind.
		if( other instanceof Effect )
			other.onCollide( this );
		else if( Shape.getAttribute( typeId, 1 ) == 1 )
			return false;
		if( other instanceof Enemy || ( other instanceof Shape && other.damage > 0 ) )
			HG.playSound( 22 );
		
		int force = other.damage;
       
        // Both harder difficulties raise incoming damage by half, so 20 becomes 30.
        if( GameState.difficulty == 1 )
            force += force * 50 / 100;
        else if( GameState.difficulty == 2 )
            force += force * 50 / 100;
		// hp is not clamped and can go below zero; updateLogic tests hp <= 0.
		this.hp -= force;
		
		return true;
	}
	
	protected final boolean onTouched( Entity other )
	{
		if( other instanceof Effect )
			other.onTouched( this );
		else if( Shape.getAttribute( typeId, 1 ) == 1 )
			return false;

		// Every accepted hit releases waits on code 0x66.
		ScriptRunner.releaseWait( 0x66, this );
		
		return true;
	}
	
	public final int getHealthPercent( )
	{
		// Integer percent of the param-8 maximum: 45 of 100 gives 45, below the 50 at which update
		// and updateLogic spawn smoke on every call; negative hp gives a negative percent.
		return (this.hp * 100) / Shape.getAttribute( this.typeId, 8 );
	}
}
