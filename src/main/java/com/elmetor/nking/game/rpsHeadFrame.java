/*
 * Runs one round of a directional pointing game on the play screen. startRound moves one head to
 * the centre and shrinks the other into a corner, then runs the round on its own thread while a
 * HeadFrameThread supplies the opponent's move. A fling becomes a direction of -2, -1, 1 or 2 and,
 * depending on the role, either points both finger views or moves the left head. The round thread
 * polls the shared choices, sends the result and follow-up messages to the handler, and returns
 * the heads to their start slots; init and setFingers must run before startRound.
 */
package com.elmetor.nking.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.elmetor.nking.R;
import com.elmetor.nking.net.GameSession;

import java.util.Random;

/**
 * Custom view which lays out and animates the two heads in the play screen
 * and reads the player's fling gestures for a round.
 */
public class rpsHeadFrame extends View implements View.OnTouchListener, GestureDetector.OnGestureListener, Runnable {
    private GestureDetector gestureDetector;
    private Handler handler;
    private Random random;
    private rpsHeadView leftHead;
    private rpsHeadView rightHead;
    private rpsFingerView leftFinger;
    private rpsFingerView rightFinger;

    private int viewWidth = 0;
    private int viewHeight = 0;
    private int headWidth = 0;
    private int headHeight = 0;
    /**
     * Slot coordinates, filled once in onDraw: 0 and 1 are the start slots, 2 and 3 the shrunk
     * corners and 6 the centre. Slots 4, 5, 7 and 8 are the bottom, right, left and top targets,
     * reached as direction + 6.
     */
    private int xPositions[] = new int[10];
    private int yPositions[] = new int[10];
    private float scales[] = new float[5];

    private float scale = 1.0f;

    /**
     * Current slot of each head; buildAnimation updates it so the next move starts where the last
     * one ended.
     */
    private int leftSlot;
    private int rightSlot;

    /**
     * Direction of the local fling, 0 until the player has moved; the UI thread writes it while
     * round threads poll it.
     */
    private volatile int playerChoice;
    private int opponentChoice;
    private int lastFling;
    private int animIndex;
    private boolean layoutDone = false;
    /**
     * True between rounds; the loops in waitForOpponent and chooseRandomMove stop once it is set.
     */
    private volatile boolean idle = true;
    /**
     * When true the player points the fingers and the opponent moves the right head; otherwise the
     * player moves the left head and the opponent points.
     */
    private boolean localIsHost;
    
    boolean showArrows = false;

    private Bitmap arrowsBitmap;

    public rpsHeadFrame(Context context, AttributeSet attributes) {
        super(context, attributes);

        this.arrowsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrows);
    }

    /**
     * Builds a 300 ms move of one head from its recorded slot to destination and records
     * destination as the new slot. Fill-after keeps the head there once the move ends. It is
     * called from onFling on the UI thread and from round threads.
     */
    private synchronized AnimationSet buildAnimation(boolean isLeftUser, int destination) {
        showArrows = false;

        int machineOffset = 0;
        int start;

        if (isLeftUser) {
            start = leftSlot;
            leftSlot = destination;
        } else {
            // Slot x values are measured from the left edge, so the offset cancels the right
            // head's own place: with viewWidth 400 and headWidth 100 the offset is -300, and slot
            // 1 at x 300 translates by 0.
            machineOffset = headWidth - viewWidth;
            start = rightSlot;
            rightSlot = destination;
        }

        AnimationSet set = new AnimationSet(false);

        // Only moves into or out of the shrunk corners change size; every other move only
        // translates.
        if (start == 2 || start == 3 || destination == 2 || destination == 3) {
            try {
                Animation scaleAnimation = new ScaleAnimation(scales[start], scales[destination],
                        scales[start], scales[destination]);
                set.addAnimation(scaleAnimation);
            } // positions past the scale table get no scale animation
            catch (ArrayIndexOutOfBoundsException ex) {
            }
        }

        Animation translateAnimation = new TranslateAnimation(machineOffset + xPositions[start],
                machineOffset + xPositions[destination], yPositions[start], yPositions[destination]);

        set.addAnimation(translateAnimation);

        // Slot 6 is the centre, and only moves that end there get the listener.
        if (destination == 6)
            set.setAnimationListener(new HeadFrameAnimationListener(this));

        set.setDuration(300);
        set.setFillAfter(true);
        return set;
    }

    private void showChoice(int choice) {
        // Both fingers get the same direction, with localIsHost passed as the mirror flag.
        leftFinger.setGesture(choice, localIsHost);
        rightFinger.setGesture(choice, localIsHost);
    }

    //report the round result to the handler.
    private void sendResult(int result) {
        //as a connected guest, also record the result for the host.
        if (GameSession.connected && !GameSession.isHost)
            GameSession.remoteAction = result;

        // The waiting flag is raised before the message is posted; the round thread later calls
        // rpsGame.waitForSignal().
        rpsGame.waitingForSignal = true;
        handler.sendEmptyMessage(result);
    }

    private boolean isLayoutReady() {
        boolean ready = false;
        
        try {
            headWidth = leftHead.getWidth();
            headHeight = leftHead.getHeight();
            
        } catch(NullPointerException ex) {
            
            //for whatever reason, the views are not ready.
            return ready;
        }
        
        // The layout in onDraw needs both heads the same size and none of the four dimensions
        // zero.
        ready = leftHead != null &&
        rightHead != null &&
        headWidth == rightHead.getWidth() &&
        headHeight == rightHead.getHeight() &&
        viewHeight * viewWidth * headHeight * headWidth != 0;

        return ready;
    }

    //animate the combatants
    private void animateHeads() {
        postInvalidate();

        // Between rounds both heads go back to slots 0 and 1. During a round the opponent's head
        // moves to direction + 6: the right head when localIsHost, the left one otherwise.
        if (idle) {
            leftHead.setAnimation(buildAnimation(true, 0));

            rightHead.setAnimation(buildAnimation(false, 1));
        } else {
            if (localIsHost) {
                rightHead.setAnimation(buildAnimation(false, animIndex + 6));
            } else {
                leftHead.setAnimation(buildAnimation(true, animIndex + 6));
            }

            Thread.yield();
        }
        // the heads' parent redraws them, which starts their moves
        ((View) leftHead.getParent()).postInvalidate();
    }

    /**
     * Waits for the opponent's choice from the connected session and then
     * shows it.
     */
    final protected void waitForOpponent() {
        // Polls every 40 ms until the session holds a move (-100 means none yet) or the round has
        // ended.
        while (true) {
            if (idle)
                break;

            if (GameSession.remoteRound != -100) {
                opponentChoice = GameSession.remoteRound;
                break;
            }

            rpsGame.sleepInterruptibly(40);
        }

        // When localIsHost the opponent's direction moves the right head; otherwise it points the
        // fingers.
        if (localIsHost) {
            animIndex = opponentChoice;
            animateHeads();
        } else
            showChoice(opponentChoice);
    }

    //Sets the handler, the gesture detection and the two heads
    public final void init(Handler handler, rpsHeadView leftHead, rpsHeadView rightHead) {
        this.handler = handler;

        setOnTouchListener(this);
        // onDown returns false, so the detector does not claim ACTION_DOWN. Being long-clickable
        // lets the view consume it, so the rest of the gesture, including the fling, still
        // arrives.
        setLongClickable(true);

        gestureDetector = new GestureDetector(this);

        random = new Random();

        invalidate();

        this.leftHead = leftHead;
        this.rightHead = rightHead;

        idle = true;
    }

    //Sets the finger views
    public final void setFingers(rpsFingerView leftFinger, rpsFingerView rightFinger) {
        this.leftFinger = leftFinger;
        this.rightFinger = rightFinger;
    }

    // start a new round and run it on a separate thread
    public final void startRound(boolean awaitClientFirst) {
        // The start slots are reset first because buildAnimation starts each move from the
        // recorded slot.
        localIsHost = awaitClientFirst;
        idle = false;
        leftSlot = 0;
        rightSlot = 1;
        invalidate();
        ((View) leftHead.getParent()).invalidate();
        leftFinger.hide();
        rightFinger.hide();

        // With awaitClientFirst the left head shrinks to corner slot 2 and the right head takes
        // the centre. Otherwise the left head takes the centre and the right shrinks to slot 3.
        if (awaitClientFirst) {
            leftHead.setAnimation(buildAnimation(true, 2));
            rightHead.setAnimation(buildAnimation(false, 6));
        } else {
            leftHead.setAnimation(buildAnimation(true, 6));
            rightHead.setAnimation(buildAnimation(false, 3));
        }

        (new Thread(this)).start();
    }

    //choose move at random
    final protected synchronized void chooseRandomMove() {
        // Maps 0..3 evenly onto the directions: 0 to -2, 1 to -1, 2 to 1 and 3 to 2.
        int push = random.nextInt(4);

        if (push > 1)
            push--;
        else
            push -= 2;

        // When localIsHost the random opponent answers only after the player has flung, checking
        // repeatedly until then and waiting 200 to 499 ms before it moves.
        if (localIsHost) {
            while (true) {
                if (idle)
                    break;

                if (playerChoice != 0) {
                    rpsGame.sleepInterruptibly(random.nextInt(300) + 200);

                    opponentChoice = push;
                    animIndex = opponentChoice;
                    animateHeads();
                    break;
                }
            }
        } else {
            // Otherwise the random opponent points after 200 to 499 ms, but only if the round is
            // live and the player hasn't flung yet.
            rpsGame.sleepInterruptibly(random.nextInt(300) + 200);

            if (!idle && playerChoice == 0) {
                opponentChoice = push;
                showChoice(opponentChoice);
            }
        }
    }

    // a head has reached the centre: show the fling arrows until the next move
    final void onPortraitUp() {
        showArrows = true;
        invalidate();
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        viewWidth = getWidth();
        viewHeight = getHeight();

        if (!layoutDone) {
            if (isLayoutReady()) {
                layoutDone = true;
                /**
                 * Positions 0 and 2 sit at the origin.
                 */
                xPositions[0] = 0;
                yPositions[0] = 0;
                xPositions[2] = 0;
                yPositions[2] = 0;

                yPositions[1] = 0;
                yPositions[3] = 0;

                // Corner scale is the room left beside one head over twice the head height, capped
                // at 0.5; e.g. a view height of 250 and a head height of 150 give 100/300, about
                // 0.33.
                scale = (viewHeight - headHeight) / (2f * headHeight);
                /**
                 * Cap the scale at one half.
                 */
                scale = scale > .5f ? .5f : scale;

                xPositions[1] = viewWidth - this.headWidth;
                // The shrunk right head keeps its scaled width against the right edge.
                xPositions[3] = (int) (viewWidth - this.headWidth * scale);

                yPositions[8] = 0;
                // Slots 4 (bottom), 8 (top) and 6 share the centred x; slots 5 (right), 7 (left)
                // and 6 share the middle y.
                xPositions[4] = xPositions[6] = xPositions[8] = (viewWidth - this.headWidth) / 2;
                yPositions[4] = viewHeight - headHeight;
                yPositions[5] = yPositions[6] = yPositions[7] = (viewHeight - headHeight) / 2;
                xPositions[7] = 0;
                xPositions[5] = viewWidth - this.headWidth;

                scales[0] = scales[1] = 1f;
                scales[2] = scales[3] = scale;
            }
        }

        if(showArrows && GameSettings.densityLevel != 1) {
            // The arrows sit up and left of the centre slot by 50/450 of the base height, e.g. 50
            // px when baseHeight is 450.
            canvas.drawBitmap(arrowsBitmap, xPositions[6] - (50f*GameSettings.baseHeight)/450f, yPositions[6] - (50f*GameSettings.baseHeight)/450f, null);
        }
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only the first fling of a live round counts, until the next round's thread resets
        // playerChoice to 0.
        if (this.playerChoice == 0 && !idle) {
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();

            velocityX = Math.abs(velocityX);
            velocityY = Math.abs(velocityY);

            // A mostly horizontal fling longer than 30 px and faster than 10 gives -1 when moving
            // right and 1 when moving left.
            if (deltaX * deltaX >= deltaY * deltaY && velocityX > 10) {
                if (deltaX > 30)
                    playerChoice = -1;

                if (deltaX < -30)
                    playerChoice = 1;
            }

            // A mostly vertical fling longer than 30 px and faster than 50 gives -2 when moving
            // down and 2 when moving up. A fling that passes neither test leaves playerChoice at
            // 0.
            if (deltaY * deltaY > deltaX * deltaX && velocityY > 50) {
                if (deltaY > 30)
                    playerChoice = -2;

                if (deltaY < -30)
                    playerChoice = 2;
            }

            if (!idle && playerChoice != 0) {
                GameSession.localRound = playerChoice;

                if (localIsHost) {
                    lastFling = playerChoice;

                    leftFinger.showFinger(lastFling, localIsHost);
                    rightFinger.showFinger(lastFling, localIsHost);
                } else {
                    // startAnimation starts the move right away; e.g. -2 sends the left head to
                    // slot 4 at the bottom.
                    animIndex = playerChoice;
                    invalidate();

                    leftHead.startAnimation(buildAnimation(true, animIndex + 6));
                }
            }
        }
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    final public void run() {
        // A connected session host doesn't judge the round itself; it waits for the session's move
        // and result values and relays that result.
        if (GameSession.connected) {
            if (GameSession.isHost) {
                playerChoice = opponentChoice = lastFling = animIndex = 0;
                idle = false;
                (new HeadFrameThread(this)).start();

                // -100 marks no value yet; a true return from sleepInterruptibly ends the thread
                // without sending any further messages.
                while (true) {
                    if (GameSession.remoteRound != -100)
                        break;

                    if (rpsGame.sleepInterruptibly(25))
                        return;
                }

                rpsGame.sleepInterruptibly(1000);

                int action;

                while (true) {
                    if (GameSession.remoteAction != -100)
                        break;

                    if (rpsGame.sleepInterruptibly(50))
                        return;
                }

                action = GameSession.remoteAction;
                sendResult(action);

                // Setting idle ends the opponent thread's wait and makes animateHeads send the
                // heads home.
                idle = true;

                rpsGame.sleepInterruptibly(1000);

                animateHeads();

                rpsGame.waitForSignal();
                handler.sendEmptyMessage(rpsGame.SHOW_RECORD);

                // Any result other than a tie gets an extra 3 s before the next round.
                if (GameSession.remoteAction != rpsGame.WE_TIE)
                    rpsGame.sleepInterruptibly(3000);

                handler.sendEmptyMessage(rpsGame.NEXT_ROUND);
                return;
            }
        }

        playerChoice = opponentChoice = lastFling = animIndex = 0;

        rpsGame.sleepInterruptibly(1500);

        idle = false;

        (new HeadFrameThread(this)).start();

        boolean youWon = false;
        int lastLeftChoice = 0;
        int unchanged = 0;

        // Each pass waits 100 ms. While a needed move is missing, unchanged counts up to 14
        // passes, about 1.4 s, before a default result is sent.
        while (true) {
            if (unchanged >= 15) {
                youWon = false;
                break;
            }

            rpsGame.sleepInterruptibly(100);

            // hold the round while the game is paused
            while (GameSession.opponentPaused) {
                if (rpsGame.sleepInterruptibly(100))
                    return;
            }

            if (localIsHost) {
                // The player's first fling restarts the counter, giving the opponent a fresh 1.4 s
                // to answer.
                if (playerChoice != 0 && lastLeftChoice == 0)
                    unchanged = 0;

                lastLeftChoice = playerChoice;

                // Neither moved gives U_WIN and only the player moved gives I_WIN. If both moved,
                // the result is WE_TIE for opposite directions (e.g. -1 against 1) and I_WIN
                // otherwise.
                if (playerChoice == 0 && opponentChoice == 0) {
                    if (unchanged < 14) {
                        unchanged++;
                        continue;
                    }

                    youWon = false;
                    sendResult(rpsGame.U_WIN);
                } else if (playerChoice != 0 && opponentChoice == 0) {
                    if (unchanged < 14) {
                        unchanged++;
                        continue;
                    }

                    youWon = false;
                    sendResult(rpsGame.I_WIN);
                } else {
                    youWon = (playerChoice == -opponentChoice);
                    sendResult(youWon ? rpsGame.WE_TIE : rpsGame.I_WIN);
                }
            } else {
                // Here the opponent moves first, so its first move restarts the counter for the
                // player's reply.
                if (opponentChoice != 0 && lastLeftChoice == 0)
                    unchanged = 0;

                lastLeftChoice = opponentChoice;

                // Neither moved gives I_WIN and only the opponent moved gives U_WIN. If both
                // moved, the result is WE_TIE for opposite directions and U_WIN otherwise.
                if (playerChoice == 0 && opponentChoice == 0) {
                    if (unchanged < 14) {
                        unchanged++;
                        continue;
                    }

                    youWon = false;
                    sendResult(rpsGame.I_WIN);
                } else if (playerChoice == 0 && opponentChoice != 0) {
                    if (unchanged < 14) {
                        unchanged++;
                        continue;
                    }

                    youWon = false;
                    sendResult(rpsGame.U_WIN);
                } else {
                    youWon = (playerChoice == -opponentChoice);
                    sendResult(youWon ? rpsGame.WE_TIE : rpsGame.U_WIN);
                }
            }

            break;
        }

        GameSession.localRound = playerChoice;
        idle = true;
        rpsGame.sleepInterruptibly(1500);

        animateHeads();

        rpsGame.waitForSignal();
        handler.sendEmptyMessage(rpsGame.SHOW_RECORD);

        // youWon is true only for a tie, so a tie skips this pause.
        if (!youWon)
            rpsGame.sleepInterruptibly(3000);

        handler.sendEmptyMessage(rpsGame.NEXT_ROUND);
    }
}
