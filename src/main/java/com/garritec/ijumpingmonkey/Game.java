/*
 * Runs one round of a rope-swinging game: a Box2D world holds a two-body monkey, a ground box that
 * follows it and a three-link rope, while one thread draws a scrolling row of buildings and the
 * monkey and another steps the world. A touch on a front building hangs the rope there and the
 * next touch lets go; running out of time or hitting the ground ends the round. After a fall the
 * monkey becomes twelve loose pieces and two buttons offer the menu or a new round. Touch
 * handling, drawing and stepping all lock the surface holder, so their changes to the world never
 * overlap.
 */
package com.garritec.ijumpingmonkey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * Holds the round's shared state; the flags below are read and written by the touch listener, the
 * drawing thread and the physics thread, each under the surface-holder lock.
 */
public class Game extends Activity {
	/*GAME OBJECTS*/
	private SurfaceView SVGame;
	private SurfaceHolder SVGameHolder;
	private GameThread gameThread;
	private PhysicsThread physicsThread;
	private View.OnTouchListener touchGame;
	private AdView adView;
	private Drawable[] imTree;
	private Drawable imButton;
	private SoundPool snd;
	private int sdSwish, sdCrack;
	private PhysicsWorld mWorld;
	private Paint ptSky, ptText, ptLoading, ptRope, ptOpaque;
	/**
	 * hasRope is true while the rope exists; firstRope stays true until the first attach and keeps
	 * the monkey static until then; over blocks new ropes once time runs out or the monkey lands;
	 * loading covers the start countdown; fallen marks the ground hit and switches drawing to the
	 * scattered pieces.
	 */
	private boolean hasRope=false, firstRope=true, over=false, loading=true, fallen=false;
	/*GAME VARIABLES*/
	private byte time=59, toDecTime=30, toStart=80;
	/**
	 * Box2D angles are radians while Canvas.rotate takes degrees, so the live monkey's body angles
	 * are multiplied by this before drawing.
	 */
	private final float toDeg=180/(float)Math.PI;
	private int finalDistance=0;
	/**
	 * Screen-space touch areas of the two end-of-round buttons; drawWorld draws the buttons at the
	 * same places plus dx, which only cancels the canvas translation.
	 */
	private final Rect rectMenu=G.getRect(50, 230, 200, 272), rectAgain=G.getRect(280, 230, 430, 272);
	/**
	 * Scaled offsets cached once because the monkey drawing uses them many times per frame.
	 */
	private final int gx6=G.getX(6), gy6=G.getY(6), gx4=G.getX(4), gy4=G.getY(4);
	
	/**
	 * Owns the Box2D world and everything built in it, and turns it into a frame. Coordinates are
	 * scaled screen pixels with y growing downward, so gravity (0, 10) pulls toward the ground and
	 * the same numbers feed both Box2D and Canvas.
	 */
	public class PhysicsWorld {
		/*PHYSICS VARIABLES*/
		private final float FPS=30f, timeStep=1/FPS;
		/**
		 * Scratch vector reused by every method, so its value only means something right after it
		 * is set.
		 */
		private final Vector2 v=new Vector2();
		public final World world;
		/**
		 * ropeBody holds the static anchor and two small links. monkeyBody starts as chest and arm
		 * and is replaced by twelve pieces in addMonkeyDead, which is why drawWorld picks its
		 * monkey branch from fallen.
		 */
		private Body[] ropeBody=new Body[3], monkeyBody=new Body[2];
		private Body groundBody;
		private final Joint[] ropeJoint=new Joint[3];
		private final Joint monkeyJoint;
		/*DRAWING VARIABLES*/
		private int monkeyLayoutX, layoutX, dx, dy, angleArm2=getRandom(0, 360), incArm2=0, angleLeg1=getRandom(0, 360), angleLeg2=getRandom(0, 360), angleChest, incLeg1=0, incLeg2=0, angleArm1=getRandom(0, 360), incArm1=0, index;
		/**
		 * Hit boxes of the opaque front building of each of the seven layouts, in world
		 * coordinates; drawWorld refreshes them and setJump tests touches against them, so a
		 * layout not yet drawn has an empty box that contains no point.
		 */
		private final Rect[] rect={new Rect(), new Rect(), new Rect(), new Rect(), new Rect(), new Rect(), new Rect()};
		private final Drawable  imHead=getResources().getDrawable(R.drawable.head), imChest1=getResources().getDrawable(R.drawable.body1), imChest2=getResources().getDrawable(R.drawable.body2), imChest3=getResources().getDrawable(R.drawable.body3), imLeg=getResources().getDrawable(R.drawable.leg1), imFoot=getResources().getDrawable(R.drawable.leg3), imArm=getResources().getDrawable(R.drawable.arm2), imHand=getResources().getDrawable(R.drawable.arm3), imGround=getResources().getDrawable(R.drawable.ground);
		
		/**
		 * Builds the static ground and a monkey of two static bodies pinned by a revolute joint;
		 * the monkey turns dynamic only on the first rope, or when ropeDestroy runs before any
		 * rope was attached.
		 */
		public PhysicsWorld() {
			world=new World(new Vector2(0, 10), true);
			/*BOUNDARIES*/int xx=G.getX(240), yy=G.getY(320);
			// The ground box is centred at layout (240, 320) with half-height 14, so it spans y
			// 306 to 334 and its top meets the ground strip drawn from 306; drawWorld moves it to
			// the monkey's x every frame.
			float wx=G.getX(240), wy=G.getY(14);
			PolygonShape pShape=new PolygonShape();
			pShape.setAsBox(wx, wy);
			BodyDef bd=new BodyDef();
			bd.position.x=xx;
			bd.position.y=yy;
			bd.type=BodyDef.BodyType.StaticBody;
			groundBody=world.createBody(bd);
			FixtureDef fd=new FixtureDef();
			fd.shape=pShape;
			groundBody.createFixture(fd);
			pShape.dispose();
			/*MONKEY BODY*/int xOffset=90, yOffset=292;
			// With these offsets the chest starts at layout (-30, -192), left of and above the 480
			// by 320 screen area.
			int xb=60-xOffset, yb=100-yOffset;
			float w1=G.getX(8), h1=G.getY(18);
			PolygonShape sd=new PolygonShape();
			sd.setAsBox(w1, h1);
			bd=new BodyDef();
			bd.position.x=G.getX(xb);
			bd.position.y=G.getY(yb);
			bd.type=BodyDef.BodyType.StaticBody;
			monkeyBody[0]=world.createBody(bd);
			fd=new FixtureDef();
			fd.shape=sd;
			fd.density=0.95f;
			monkeyBody[0].createFixture(fd);
			sd.dispose();
			// The second body is a thin box 10 units right of and 3 above the chest; its low
			// density leaves the chest's mass in charge of the swing.
			sd=new PolygonShape();
			sd.setAsBox(G.getX(12), gy4);
			bd=new BodyDef();
			bd.position.x=G.getX(xb+10);
			bd.position.y=G.getY(yb-3);
			bd.type=BodyDef.BodyType.StaticBody;
			monkeyBody[1]=world.createBody(bd);
			fd=new FixtureDef();
			fd.shape=sd;
			fd.density=0.05f;
			monkeyBody[1].createFixture(fd);
			sd.dispose();
			/*JOINTS*/
			RevoluteJointDef rjd=new RevoluteJointDef();
			// Pins the arm box to the chest at one point so the arm swings around it;
			// addMonkeyDead destroys this joint before either body.
			rjd.initialize(monkeyBody[0], monkeyBody[1], G.getV2(xb-2, yb-3));
			monkeyJoint=world.createJoint(rjd);
		}
		
		/**
		 * Handles a lifted finger: x and y arrive in screen pixels and adding dx and dy turns them
		 * into world coordinates. With no rope, the first front building whose box contains the
		 * point gets a rope; with a rope, any touch releases it. Each call also picks new spin
		 * rates for the freely turning limbs.
		 */
		public void setJump(int x, int y) {
			// getRandom(1, 8) sets the speed and the sign of getRandom(-500, 500) the direction;
			// that sign is 0 when the draw is exactly 0, leaving the limb still. The second limb
			// of each pair keeps the first's speed with its own random direction.
			incArm1=(int) (getRandom(1, 8)*Math.signum(getRandom(-500, 500)));
			incArm2=(int) (incArm1*Math.signum(getRandom(-500, 500)));
			incLeg1=(int) (getRandom(1, 8)*Math.signum(getRandom(-500, 500)));
			incLeg2=(int) (incLeg1*Math.signum(getRandom(-500, 500)));
			x+=dx;
			y+=dy;
			RevoluteJointDef rjd;
			DistanceJointDef djd;
			PolygonShape c;
			BodyDef bd;
			FixtureDef fd;
			if (!hasRope) {
				for (byte i=0; i<7; i++) {
					if (rect[i].contains(x, y)) {
						// Until the first rope the monkey is static and hangs where it was built.
						if (firstRope) {
							firstRope=false;
							monkeyBody[0].setType(BodyDef.BodyType.DynamicBody);
							monkeyBody[1].setType(BodyDef.BodyType.DynamicBody);
						}
						snd.play(sdSwish, 0.1f, 0.1f, 0, 0, 1f);
						// v is a point 18 units along the arm body; the two links are placed two
						// thirds and one third of the way from it to the anchor.
						v.set(monkeyBody[1].getWorldPoint(G.getV2(18, 0)));
						c=new PolygonShape();
						c.setAsBox(G.getX(10), G.getY(10));
						bd=new BodyDef();
						bd.position.x=x;
						bd.position.y=y;
						bd.type=BodyDef.BodyType.StaticBody;
						// The anchor is a static box centred on the touch point, so the rope hangs
						// from exactly where the player tapped.
						ropeBody[0]=world.createBody(bd);
						fd=new FixtureDef();
						fd.shape=c;
						ropeBody[0].createFixture(fd);
						c.dispose();
						c=new PolygonShape();
						c.setAsBox(G.getX(2), G.getY(2));
						bd=new BodyDef();
						// Example: v at (0, 0) and a touch at (90, -30) put this link at (60, -20)
						// and the next one at (30, -10).
						bd.position.x=v.x+(x-v.x)*2f/3;
						bd.position.y=v.y+(y-v.y)*2f/3;
						bd.type=BodyDef.BodyType.DynamicBody;
						ropeBody[1]=world.createBody(bd);
						fd=new FixtureDef();
						fd.shape=c;
						fd.density=0.025f;
						ropeBody[1].createFixture(fd);
						c.dispose();
						c=new PolygonShape();
						c.setAsBox(G.getX(2), G.getY(2));
						bd=new BodyDef();
						bd.position.x=v.x+(x-v.x)/3;
						bd.position.y=v.y+(y-v.y)/3;
						bd.type=BodyDef.BodyType.DynamicBody;
						ropeBody[2]=world.createBody(bd);
						fd=new FixtureDef();
						fd.shape=c;
						fd.density=0.025f;
						ropeBody[2].createFixture(fd);
						c.dispose();
						// The chain runs anchor to link 1 to link 2 through revolute joints at
						// each upper body's position, then link 2 to the arm through a distance
						// joint that keeps their current gap as its length.
						rjd=new RevoluteJointDef();
						rjd.initialize(ropeBody[0], ropeBody[1], ropeBody[0].getPosition());
						ropeJoint[0]=world.createJoint(rjd);
						rjd=new RevoluteJointDef();
						rjd.initialize(ropeBody[1], ropeBody[2], ropeBody[1].getPosition());
						ropeJoint[1]=world.createJoint(rjd);
						djd=new DistanceJointDef();
						djd.initialize(ropeBody[2], monkeyBody[1], ropeBody[2].getPosition(), monkeyBody[1].getWorldPoint(G.getV2(8, 0)));
						ropeJoint[2]=world.createJoint(djd);
						// Full gravity while hanging; releasing at the else branch drops it to 1
						// so the monkey falls much slower between ropes.
						world.setGravity(new Vector2(0f, 10f));
						hasRope=true;
						// Stops at the first matching building so one touch never builds two
						// ropes, even if boxes overlap.
						break;
					}
				}
			}
			else {
				ropeDestroy();
				world.setGravity(new Vector2(0f, 1f));
				hasRope=false;
			}
		}
			
		/**
		 * Advances five fixed steps of 1/30 s per call with 8 velocity and 3 position iterations;
		 * at the physics thread's 30 calls per second that is about 5 simulated seconds per real
		 * second.
		 */
		public void update() {
			for (byte i=0; i<5; i++) {
				world.step(timeStep, 8, 3);
			}
		}
		
		/**
		 * Clamps every monkey body's spin to plus or minus 0.2 rad/s; gameLoop calls it once per
		 * counted second, so spin built up in between is cut back only then.
		 */
		public void checkAngVel() {
			for (byte i=0; i<monkeyBody.length; i++) {
				if (monkeyBody[i].getAngularVelocity()>0.2) monkeyBody[i].setAngularVelocity(0.2f);
				if (monkeyBody[i].getAngularVelocity()<-0.2) monkeyBody[i].setAngularVelocity(-0.2f);
			}
		}
		
		/**
		 * Used on release, on time-out and on landing. If no rope was ever attached it first makes
		 * the monkey dynamic so it falls; the rope parts are removed only while hasRope, so a
		 * repeated call does nothing more than the type change.
		 */
		public void ropeDestroy() {
			if (firstRope) {
				monkeyBody[0].setType(BodyDef.BodyType.DynamicBody);
				monkeyBody[1].setType(BodyDef.BodyType.DynamicBody);
			}
			if (hasRope) {
				world.destroyJoint(ropeJoint[0]);
				world.destroyJoint(ropeJoint[1]);
				world.destroyJoint(ropeJoint[2]);
				world.destroyBody(ropeBody[0]);
				world.destroyBody(ropeBody[1]);
				world.destroyBody(ropeBody[2]);
				hasRope=false;
			}
		}
		
		/**
		 * Draws one frame and also detects landing: while not fallen, a contact whose fixture A
		 * belongs to the ground ends the round. It then sets the camera offset from the chest,
		 * draws the HUD in screen space, translates the canvas and draws buildings, ground, rope
		 * and monkey in world space; after a fall it also draws the score and buttons.
		 */
		public void drawWorld(Canvas cv) {
			if (!fallen) {
				Array<Contact> cl=world.getContactList();
				for (Contact c:cl) {
					if (c.getFixtureA().getBody()==groundBody) {
						ropeDestroy();
						addMonkeyDead();
						// The button labels drawn after the fall are centred on their buttons,
						// while the HUD used left alignment.
						ptText.setTextAlign(Paint.Align.CENTER);
						// The score is the camera offset at the moment of contact: the chest's x
						// minus half the screen width, never below 0.
						finalDistance=dx;
						over=true;
						fallen=true;
						snd.play(sdCrack, 1f, 1f, 0, 0, 1f);
						break;
					}
				}
			}
			v.set(monkeyBody[0].getPosition());
			// Moving the ground body under the monkey each frame makes one finite box act as an
			// endless street.
			groundBody.setTransform(v.x, G.getY(320), 0f);
			// dx and dy keep the chest at screen position (240, 160); dx is floored at 0 and dy
			// capped at 0, so the view never scrolls left of the start or below street level.
			// Example: chest at G.getX(240) + 500 gives dx = 500.
			dx=(int) v.x-G.getX(240);
			dy=(int) v.y-G.getY(160);
			if (dx<0) dx=0;
			if (dy>0) dy=0;
			if (!fallen) {
				// Drawn before the translate, so the HUD stays fixed on screen.
				cv.drawText("Distance: "+dx, G.getX(330), G.getY(20), ptText);
				cv.drawText("Time: "+time+"s", G.getX(330), G.getY(40), ptText);
			}
			// From here on everything is drawn in world coordinates.
			cv.translate(-dx, -dy);
			// buildings repeat in a cycle of 7 layouts; the front building of each layout is a rope target
			monkeyLayoutX=(int) (v.x/G.getX(150))*G.getX(150);
			// Adding 7 keeps the index non-negative before the next % 7. For example, with
			// monkeyLayoutX at one layout width, (1-1)%7+7 gives 7, and the loop then reads (7+i)%7
			// for i from -3 to 3.
			index=(monkeyLayoutX/G.getX(150)-1)%7+7;
			// Seven layouts of 150 units, three on each side of the monkey's, span 1050 units and
			// so cover the 480-wide view.
			for (int i=-3; i<4; i++) {
				// layoutX is back in unscaled layout units because G.getRect scales its arguments
				// again.
				layoutX=(int) ((monkeyLayoutX+G.getX(150)*i)/G.scaleX);
				// Each case draws, back to front, one building at alpha 100, a pair at alpha 50,
				// then the opaque front building centred on layoutX; case k uses imTree[k] for
				// that front building and stores its box in rect[k] for setJump.
				switch((index+i)%7) {
					case 0:
						imTree[6].setBounds(G.getRect(layoutX+37, 110, layoutX+113, 320));
						imTree[6].setAlpha(100);
						imTree[6].draw(cv);
						imTree[2].setBounds(G.getRect(layoutX+1, 2, layoutX+75, 320));
						imTree[2].setAlpha(50);
						imTree[2].draw(cv);
						imTree[2].setBounds(G.getRect(layoutX+76, 2, layoutX+150, 320));
						imTree[2].setAlpha(50);
						imTree[2].draw(cv);
						rect[0].set(G.getRect(layoutX-37, -192, layoutX+37, 320));
						imTree[0].setBounds(rect[0]);
						imTree[0].setAlpha(255);
						imTree[0].draw(cv);
					break;
					case 1:
						imTree[5].setBounds(G.getRect(layoutX+43, -140, layoutX+107, 320));
						imTree[5].setAlpha(100);
						imTree[5].draw(cv);
						imTree[3].setBounds(G.getRect(layoutX+7, -48, layoutX+69, 320));
						imTree[3].setAlpha(50);
						imTree[3].draw(cv);
						imTree[3].setBounds(G.getRect(layoutX+82, -48, layoutX+144, 320));
						imTree[3].setAlpha(50);
						imTree[3].draw(cv);
						rect[1].set(G.getRect(layoutX-44, 84, layoutX+44, 320));
						imTree[1].setBounds(rect[1]);
						imTree[1].setAlpha(255);
						imTree[1].draw(cv);
					break;
					case 2:
						imTree[4].setBounds(G.getRect(layoutX+27, 158, layoutX+123, 320));
						imTree[4].setAlpha(100);
						imTree[4].draw(cv);
						imTree[6].setBounds(G.getRect(layoutX, 110, layoutX+76, 320));
						imTree[6].setAlpha(50);
						imTree[6].draw(cv);
						imTree[6].setBounds(G.getRect(layoutX+75, 110, layoutX+151, 320));
						imTree[6].setAlpha(50);
						imTree[6].draw(cv);
						rect[2].set(G.getRect(layoutX-37, 2, layoutX+37, 320));
						imTree[2].setBounds(rect[2]);
						imTree[2].setAlpha(255);
						imTree[2].draw(cv);
					break;
					case 3:
						imTree[0].setBounds(G.getRect(layoutX+38, -192, layoutX+112, 320));
						imTree[0].setAlpha(100);
						imTree[0].draw(cv);
						imTree[5].setBounds(G.getRect(layoutX+6, -140, layoutX+70, 320));
						imTree[5].setAlpha(50);
						imTree[5].draw(cv);
						imTree[5].setBounds(G.getRect(layoutX+81, -140, layoutX+145, 320));
						imTree[5].setAlpha(50);
						imTree[5].draw(cv);
						rect[3].set(G.getRect(layoutX-31, -48, layoutX+31, 320));
						imTree[3].setBounds(rect[3]);
						imTree[3].setAlpha(255);
						imTree[3].draw(cv);
					break;
					case 4:
						imTree[2].setBounds(G.getRect(layoutX+38, 2, layoutX+112, 320));
						imTree[2].setAlpha(100);
						imTree[2].draw(cv);
						imTree[1].setBounds(G.getRect(layoutX-6, 84, layoutX+82, 320));
						imTree[1].setAlpha(50);
						imTree[1].draw(cv);
						imTree[1].setBounds(G.getRect(layoutX+69, 84, layoutX+157, 320));
						imTree[1].setAlpha(50);
						imTree[1].draw(cv);
						rect[4].set(G.getRect(layoutX-48, 158, layoutX+48, 320));
						imTree[4].setBounds(rect[4]);
						imTree[4].setAlpha(255);
						imTree[4].draw(cv);
					break;
					case 5:
						imTree[1].setBounds(G.getRect(layoutX+31, 84, layoutX+119, 320));
						imTree[1].setAlpha(100);
						imTree[1].draw(cv);
						imTree[0].setBounds(G.getRect(layoutX+1, -192, layoutX+75, 320));
						imTree[0].setAlpha(50);
						imTree[0].draw(cv);
						imTree[0].setBounds(G.getRect(layoutX+76, -192, layoutX+150, 320));
						imTree[0].setAlpha(50);
						imTree[0].draw(cv);
						rect[5].set(G.getRect(layoutX-32, -140, layoutX+32, 320));
						imTree[5].setBounds(rect[5]);
						imTree[5].setAlpha(255);
						imTree[5].draw(cv);
					break;
					case 6:
						imTree[3].setBounds(G.getRect(layoutX+44, -48, layoutX+106, 320));
						imTree[3].setAlpha(100);
						imTree[3].draw(cv);
						imTree[4].setBounds(G.getRect(layoutX-10, 158, layoutX+86, 320));
						imTree[4].setAlpha(50);
						imTree[4].draw(cv);
						imTree[4].setBounds(G.getRect(layoutX+65, 158, layoutX+161, 320));
						imTree[4].setAlpha(50);
						imTree[4].draw(cv);
						rect[6].set(G.getRect(layoutX-38, 110, layoutX+38, 320));
						imTree[6].setBounds(rect[6]);
						imTree[6].setAlpha(255);
						imTree[6].draw(cv);
					break;
				}
			}
			// The ground strip runs from just left of the camera to past its right edge, following
			// dx.
			imGround.setBounds(dx-G.getX(10), G.getY(306), dx+G.getX(490), G.getY(320));
			imGround.draw(cv);
			// The point where the distance joint meets the arm, used as the rope's lower end.
			v.set(monkeyBody[1].getWorldPoint(G.getV2(8, 0)));
			if (hasRope) {
				// The rope is a cubic Bézier from the anchor to the arm point with the two link
				// bodies as control points, so it bends with the links without passing through
				// them.
				Path pat=new Path();
				pat.moveTo(ropeBody[0].getPosition().x, ropeBody[0].getPosition().y);
				pat.cubicTo(ropeBody[1].getPosition().x, ropeBody[1].getPosition().y, ropeBody[2].getPosition().x, ropeBody[2].getPosition().y, v.x, v.y);
				cv.drawPath(pat, ptRope);
			}
			if (!fallen) {
				// The chest follows its body; legs and the back arm add their random increments
				// every frame, so they keep spinning.
				angleChest=(int) (monkeyBody[0].getAngle()*toDeg);
				angleLeg1+=incLeg1;
				angleLeg2+=incLeg2;
				angleArm1+=incArm1;
				if (hasRope) {
					// While hanging, this arm takes the arm body's angle so it lines up with the
					// rope.
					angleArm2=(int) (monkeyBody[1].getAngle()*toDeg);
				}
				else {
					angleArm2+=incArm2;
				}
				v.set(monkeyBody[0].getWorldPoint(G.getV2(1, 12)));
				imLeg.setBounds((int) v.x-G.getX(3), (int) v.y, (int) v.x+G.getX(3), (int) v.y+G.getY(14));
				imFoot.setBounds((int) v.x-G.getX(3), (int) v.y+G.getY(10), (int) v.x+G.getX(9), (int) v.y+G.getY(17));
				// Each part is placed at a world point on a body and drawn inside save, rotate and
				// restore around that point, so one part's rotation never reaches the next. The
				// drawing order gives depth: back leg, back arm, torso and head, front leg, front
				// arm.
				cv.save();
				cv.rotate(angleLeg1, v.x, v.y);
				imLeg.draw(cv);
				imFoot.draw(cv);
				cv.restore();
				v.set(monkeyBody[0].getWorldPoint(G.getV2(-3, -4)));
				imArm.setBounds((int) v.x-G.getX(16), (int) v.y-gy4, (int) v.x, (int) v.y+gx4);
				imHand.setBounds((int) v.x-G.getX(22), (int) v.y-gy6, (int) v.x-G.getX(14), (int) v.y+G.getY(2));
				cv.save();
				cv.rotate(angleArm1, v.x, v.y);
				// Mirrors the back arm horizontally so the same arm and hand images point the
				// other way.
				cv.scale(-1f, 1f, v.x, v.y);
				imArm.draw(cv);
				imHand.draw(cv);
				cv.restore();
				v.set(monkeyBody[0].getWorldPoint(G.getV2(-3, 11)));
				imChest3.setBounds((int) v.x-gx6, (int) v.y-gy6, (int) v.x+gx6, (int) v.y+gy6);
				imChest2.setBounds((int) v.x-gx6, (int) v.y-G.getY(12), (int) v.x+gx6, (int) v.y);
				imChest1.setBounds((int) v.x-gx6, (int) v.y-G.getY(23), (int) v.x+gx6, (int) v.y-G.getY(11));
				imHead.setBounds((int) v.x-gx4, (int) v.y-G.getY(31), (int) v.x+G.getX(10), (int) v.y-G.getY(19));
				cv.save();
				cv.rotate(angleChest, v.x, v.y);
				imChest3.draw(cv);
				imChest2.draw(cv);
				imChest1.draw(cv);
				imHead.draw(cv);
				cv.restore();
				v.set(monkeyBody[0].getWorldPoint(G.getV2(-4, 12)));
				imLeg.setBounds((int) v.x-G.getX(3), (int) v.y, (int) v.x+G.getX(3), (int) v.y+G.getY(14));
				imFoot.setBounds((int) v.x-G.getX(3), (int) v.y+G.getY(10), (int) v.x+G.getX(9), (int) v.y+G.getY(17));
				cv.save();
				cv.rotate(angleLeg2,v.x, v.y);
				imLeg.draw(cv);
				imFoot.draw(cv);
				cv.restore();
				v.set(monkeyBody[1].getWorldPoint(G.getV2(-11, 0)));
				imArm.setBounds((int) v.x, (int) v.y-gy4, (int) v.x+G.getX(16), (int) v.y+gy4);
				imHand.setBounds((int) v.x+G.getX(15), (int) v.y-gy6, (int) v.x+G.getX(23), (int) v.y+G.getY(2));
				cv.save();
				cv.rotate(angleArm2, v.x, v.y);
				imArm.draw(cv);
				imHand.draw(cv);
				cv.restore();
			}
			else {
				// Each of the twelve pieces gets one monkey image centred on it and turned by its
				// body angle.
				v.set(monkeyBody[0].getPosition());
				imHead.setBounds((int) v.x-G.getX(7), (int) v.y-gy6, (int) v.x+G.getX(7), (int) v.y+gy6);
				cv.save();
				cv.rotate(monkeyBody[0].getAngle(), v.x, v.y);
				imHead.draw(cv);
				cv.restore();
				v.set(monkeyBody[1].getPosition());
				imLeg.setBounds((int) v.x-gx4, (int) v.y-G.getY(7), (int) v.x+gx4, (int) v.y+G.getY(7));
				cv.save();
				cv.rotate(monkeyBody[1].getAngle(), v.x, v.y);
				imLeg.draw(cv);
				cv.restore();
				v.set(monkeyBody[2].getPosition());
				imLeg.setBounds((int) v.x-gx4, (int) v.y-G.getY(7), (int) v.x+gx4, (int) v.y+G.getY(7));
				cv.save();
				cv.rotate(monkeyBody[2].getAngle(), v.x, v.y);
				imLeg.draw(cv);
				cv.restore();
				v.set(monkeyBody[3].getPosition());
				imFoot.setBounds((int) v.x-gx6, (int) v.y-gy4, (int) v.x+gx6, (int) v.y+gy4);
				cv.save();
				cv.rotate(monkeyBody[3].getAngle(), v.x, v.y);
				imFoot.draw(cv);
				cv.restore();
				v.set(monkeyBody[4].getPosition());
				imFoot.setBounds((int) v.x-gx6, (int) v.y-gy4, (int) v.x+gx6, (int) v.y+gy4);
				cv.save();
				cv.rotate(monkeyBody[4].getAngle(), v.x, v.y);
				imFoot.draw(cv);
				cv.restore();
				v.set(monkeyBody[5].getPosition());
				imChest1.setBounds((int) v.x-gx6, (int) v.y-gy6, (int) v.x+gx6, (int) v.y+gy6);
				cv.save();
				cv.rotate(monkeyBody[5].getAngle(), v.x, v.y);
				imChest1.draw(cv);
				cv.restore();
				v.set(monkeyBody[6].getPosition());
				imChest2.setBounds((int) v.x-gx6, (int) v.y-gy6, (int) v.x+gx6, (int) v.y+gy6);
				cv.save();
				cv.rotate(monkeyBody[6].getAngle(), v.x, v.y);
				imChest2.draw(cv);
				cv.restore();
				v.set(monkeyBody[7].getPosition());
				imChest3.setBounds((int) v.x-gx6, (int) v.y-gy6, (int) v.x+gx6, (int) v.y+gy6);
				cv.save();
				cv.rotate(monkeyBody[7].getAngle(), v.x, v.y);
				imChest3.draw(cv);
				cv.restore();
				v.set(monkeyBody[8].getPosition());
				imArm.setBounds((int) v.x-G.getX(9), (int) v.y-gy4, (int) v.x+G.getX(9), (int) v.y+gy4);
				cv.save();
				cv.rotate(monkeyBody[8].getAngle(), v.x, v.y);
				imArm.draw(cv);
				cv.restore();
				v.set(monkeyBody[9].getPosition());
				imArm.setBounds((int) v.x-G.getX(9), (int) v.y-gx4, (int) v.x+G.getX(9), (int) v.y+gy4);
				cv.save();
				cv.rotate(monkeyBody[9].getAngle(), v.x, v.y);
				imArm.draw(cv);
				cv.restore();
				v.set(monkeyBody[10].getPosition());
				imHand.setBounds((int) v.x-gx4, (int) v.y-gy4, (int) v.x+gx4, (int) v.y+gy4);
				cv.save();
				cv.rotate(monkeyBody[10].getAngle(), v.x, v.y);
				imHand.draw(cv);
				cv.restore();
				v.set(monkeyBody[11].getPosition());
				imHand.setBounds((int) v.x-gx4, (int) v.y-gy4, (int) v.x+gx4, (int) v.y+gy4);
				cv.save();
				cv.rotate(monkeyBody[11].getAngle(), v.x, v.y);
				imHand.draw(cv);
				cv.restore();
				// Score and buttons add dx to cancel the translate, while touches are tested
				// against the untranslated rectMenu and rectAgain.
				cv.drawText("Distance: "+finalDistance, dx+G.getX(240), G.getY(160), ptLoading);
				imButton.setBounds(dx+G.getX(50), G.getY(230), dx+G.getX(200), G.getY(272));
				imButton.draw(cv);
				imButton.setBounds(dx+G.getX(280), G.getY(230), dx+G.getX(430), G.getY(272));
				imButton.draw(cv);
				cv.drawText("Back to Menu", dx+G.getX(125), G.getY(251), ptText);
				cv.drawText("Play Again", dx+G.getX(355), G.getY(251), ptText);
			}
		}
		
		/**
		 * Replaces the jointed monkey with twelve small bouncy circles at the chest's last
		 * position, which is read before the bodies go; the joint is destroyed before the bodies
		 * it links.
		 */
		public void addMonkeyDead() {
			v.set(monkeyBody[0].getPosition());
			world.destroyJoint(monkeyJoint);
			world.destroyBody(monkeyBody[0]);
			world.destroyBody(monkeyBody[1]);
			// The new twelve-slot array replaces the two-body one, so checkAngVel and the fallen
			// drawing in drawWorld work on pieces 0 to 11.
			monkeyBody=new Body[12];
			CircleShape c;
			BodyDef bd;
			FixtureDef fd;
			for (byte i=0; i<12; i++) {
				c=new CircleShape();
				c.setRadius(gy4);
				bd=new BodyDef();
				bd.position.x=v.x;
				bd.position.y=v.y;
				bd.angle=getRandom(0, 360);
				bd.type=BodyDef.BodyType.DynamicBody;
				monkeyBody[i]=world.createBody(bd);
				fd=new FixtureDef();
				fd.shape=c;
				fd.density=0.1f;
				fd.restitution=0.4f;
				monkeyBody[i].createFixture(fd);
				c.dispose();
				// Every piece but the first gets the same large force, applied at world point (0,
				// 0) rather than at its centre so it can add torque as well, and is woken; the
				// first stays where the chest was.
				if (i>0) monkeyBody[i].applyForce(new Vector2(100f, 100000f), new Vector2(0f, 0f), true);
			}
		}
	}
	
	/**
	 * Pauses the shared background music. When the activity is only pausing, the countdown is
	 * reset so the next surface shows the loading bar again and starts a new physics thread after
	 * 80 frames.
	 */
	@Override
	public void onPause() {
		super.onPause();
		G.sdBackground.pause();
		if (!isFinishing()) {
			loading=true;
			toStart=80;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setContentView(R.layout.game);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		if (!G.sdBackground.isPlaying()) G.sdBackground.start();
		physicsThread=null;
		physicsThread=new PhysicsThread();
		gameThread=null;
		gameThread=new GameThread();
		SVGame=null;
		SVGame=(SurfaceView) findViewById(R.id.SVGame);
		SVGame.setLayoutParams(G.setParams(480, 320, 0, 0));
		SVGameHolder=null;
		SVGameHolder=SVGame.getHolder();
		SVGameHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// G.alreadyWorld keeps the world across surface recreation after a pause; onCreate
				// clears it so each new activity builds its own.
				if (!G.alreadyWorld) {
					mWorld=new PhysicsWorld();
					G.alreadyWorld=true;
				}
				gameThread.setRunning(true);
				gameThread.start();
			}
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				boolean retry = true;
				gameThread.setRunning(false);
				// The join loop retries until the thread has really ended.
				while (retry) {
					try {
						gameThread.join();
						retry = false;
					} catch (InterruptedException e) {}
				}
				retry = true;
				physicsThread.setRunning(false);
				while (retry) {
					try {
						physicsThread.join();
						retry = false;
					} catch (InterruptedException e) {}
				}
			}
		});
		// Adds an ad banner on top of the game view and requests an ad.
		adView=new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		RelativeLayout layout=(RelativeLayout) findViewById(R.id.layout);
		adView.setLayoutParams(G.setParams((int) (320/G.scaleX), (int) (50/G.scaleY), 0, 0));
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}
	
	@Override
	public void onDestroy() {
		// Frees the ad view, the native Box2D world and the sound pool.
		adView.destroy();
		super.onDestroy();
		mWorld.world.dispose();
		snd.release();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The native library must be loaded before PhysicsWorld creates a World in surfaceCreated.
		System.loadLibrary("gdx");
		if (!G.sdBackground.isPlaying()) G.sdBackground.start();
		G.alreadyWorld=false;
		// Two streams cover the swish and crack sounds the world plays.
		snd=new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		sdSwish=snd.load(getApplicationContext(), R.raw.ropeswish, 1);
		sdCrack=snd.load(getApplicationContext(), R.raw.crack, 1);
		imTree=new Drawable[7];
		Bitmap imTemp=BitmapFactory.decodeResource(getResources(), R.drawable.sheetbuildings);
		// Cuts seven building images out of one sheet; on hdpi the sheet is first scaled to 1092
		// square and cut with matching larger rectangles. imTree[k] is the front building of
		// layout k.
		if (!G.hdpi) {
			imTree[0]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 0, 0, 75, 512));
			imTree[1]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 204, 74, 88, 236));
			imTree[2]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 390, 194, 74, 318));
			imTree[3]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 75, 144, 62, 368));
			imTree[4]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 198, 350, 96, 162));
			imTree[5]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 136, 52, 64, 460));
			imTree[6]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 306, 302, 76, 210));
		}
		else {
			imTemp=Bitmap.createScaledBitmap(imTemp, 1092, 1092, true);
			imTree[0]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 0, 0, 158, 1092));
			imTree[1]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 432, 158, 186, 504));
			imTree[2]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 830, 416, 157, 676));
			imTree[3]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 160, 296, 131, 796));
			imTree[4]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 428, 750, 193, 342));
			imTree[5]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 287, 130, 138, 962));
			imTree[6]=new BitmapDrawable(Bitmap.createBitmap(imTemp, 648, 640, 166, 452));
		}
		// The full sheet is released once the slices are cut.
		imTemp.recycle();
		imButton=getResources().getDrawable(R.drawable.buttondisabled);
		imButton.setAlpha(170);
		// Acts only on ACTION_UP and always returns true so the view keeps delivering the gesture.
		// It holds the surface-holder lock so rope changes never run during a step or a frame.
		// While playing it forwards the point to setJump; between time-out and landing touches do
		// nothing; after landing the two button areas start the menu or a new Game and finish this
		// one.
		touchGame = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				synchronized(SVGameHolder){
					int x=(int) event.getX(), y=(int) event.getY();
					if (event.getAction()==MotionEvent.ACTION_UP) {
						if (!over) {
							mWorld.setJump(x, y);
						}
						else {
							if (fallen) {
								if (rectMenu.contains(x, y)) {
									startActivity(new Intent(Game.this, Main.class));
									finish();
								}
								else if (rectAgain.contains(x, y)) {
									startActivity(new Intent(Game.this, Game.class));
									finish();
								}
							}
						}
					}
					return true;
				}
			}
		};
		ptSky=new Paint(Paint.ANTI_ALIAS_FLAG);
		ptSky.setColor(Color.rgb(214, 206, 54));
		ptText=new Paint(Paint.ANTI_ALIAS_FLAG);
		ptText.setColor(Color.WHITE);
		ptText.setShadowLayer(1, 2, 2, Color.rgb(92, 42, 25));
		ptText.setTextSize(18f*G.scaleY);
		ptText.setTextAlign(Paint.Align.LEFT); 
		final Typeface tf=Typeface.createFromAsset(getAssets(), "Imagica.ttf");
		ptLoading=new Paint(Paint.ANTI_ALIAS_FLAG);
		ptLoading.setShadowLayer(1, 4, 4, Color.rgb(92, 42, 25));
		ptLoading.setTypeface(tf);
		ptLoading.setTextSize(36f*G.scaleY);
		ptLoading.setTextAlign(Paint.Align.CENTER);
		ptRope=new Paint(Paint.ANTI_ALIAS_FLAG);
		ptRope.setColor(Color.BLACK);
		ptRope.setStyle(Paint.Style.STROKE);
		ptRope.setStrokeWidth(2f);
		ptOpaque=new Paint(Paint.ANTI_ALIAS_FLAG);
		ptOpaque.setAlpha(50);
	}
	
	/**
	 * Draws up to 30 frames per second: each pass locks the canvas, runs gameLoop under the holder
	 * lock, posts the canvas in finally so it is released even if drawing throws, then sleeps what
	 * is left of the budget.
	 */
	class GameThread extends Thread {
		static final long FPS = 30L;
		private Canvas cv;
		private boolean running = false;
		
		public void setRunning(boolean run) {
			running = run;
		}
		
		@Override
		public void run () {
			// Integer division gives a 33 ms frame budget.
			long ticksPS = 1000 / FPS;
			long startTime;
			long sleepTime;
			while (running) {
				cv = null;
				startTime=System.currentTimeMillis();
				try {
					cv = SVGameHolder.lockCanvas();
					synchronized(SVGameHolder){
						gameLoop();
					}
				} 
				finally {
					if (cv != null) {
						SVGame.getHolder().unlockCanvasAndPost(cv);
					}
				}
				sleepTime=ticksPS-(System.currentTimeMillis()-startTime);
				if (sleepTime > 0) {
					try {
						sleep(sleepTime);
					} catch (InterruptedException e) {}
				}
			}
		}
		
		/**
		 * During loading, counts toStart down from 80 and draws a bar whose right edge is at 200
		 * plus (80 minus toStart), so toStart 60 gives a bar 20 units wide; at 0 it starts the
		 * physics thread and enables touch. Afterwards toDecTime counts 30 frames for each second
		 * taken off time.
		 */
		public void gameLoop() {
			cv.drawRect(G.getRect(0, 0, 480, 320), ptSky);
			if (loading) {
				toStart--;
				if (toStart==0) {
					loading=false;
					physicsThread.setRunning(true);
					physicsThread.start();
					SVGame.setOnTouchListener(touchGame);
				}
				else {
					cv.drawRoundRect(new RectF(G.getRect(200, 160, 280, 180)), 5f, 5f, ptOpaque);
					ptLoading.setColor(Color.rgb(66, 151, 65));
					cv.drawRoundRect(new RectF(G.getRect(200, 160, 80-toStart+200, 180)), 5f, 5f, ptLoading);	
					ptLoading.setColor(Color.WHITE);
					cv.drawText("Loading",  G.getX(240), G.getY(140), ptLoading);
				}
			}
			else {
				if (time>0) {
					toDecTime--;
					if (toDecTime==0) {
						time--;
						// When time reaches 0 the round is over and any rope is released, so the
						// monkey falls until it hits the ground.
						if (time==0) {
							over=true;
							mWorld.ropeDestroy();
						}
						toDecTime=30;
						mWorld.checkAngVel();
					}
				}
				mWorld.drawWorld(cv);
			}
		}
	}
	
	/**
	 * Steps the world about 30 times per second under the holder lock; gameLoop starts it after
	 * loading and surfaceDestroyed stops it.
	 */
	class PhysicsThread extends Thread {
		static final long FPS = 30L;
		private boolean running = false;
		
		public void setRunning(boolean run) {
			running = run;
		}
		
		@Override
		public void run () {
			long ticksPS = 1000 / FPS;
			long startTime;
			long sleepTime;
			while (running) {
				startTime=System.currentTimeMillis();
				synchronized(SVGameHolder){
					mWorld.update();
				}
				sleepTime=ticksPS-(System.currentTimeMillis()-startTime);
				if (sleepTime > 0) {
					try {
						sleep(sleepTime);
					} catch (InterruptedException e) {}
				}
			}
		}
	}
	
	/**
	 * Returns a rounded value from inf to sup inclusive, with the two end values about half as
	 * likely as the rest. Example: (8 - 1) * r + 1 lies in [1, 8), and rounding gives 8 only when
	 * r is 13/14 or more.
	 */
	public int getRandom(double inf, double sup) {
		return (int) Math.round((sup - inf) * Math.random() + inf);
	}
}
