/**
 * Runs the hero each frame along with the lives-and-hearts display, working on shared state in
 * GameScreen (hero, heart and head sprites, stage tiles, scroll), in GameManager and in static
 * fields of LevelRunner. updateMovement sets velX and velY from the state code, the static
 * direction and the flying flag; when not flying it lands the hero on a tile chosen by
 * findLandingIndex and adds tile carry, and it wraps the hero at the screen sides and reacts to
 * the hero leaving the view. moveAndDraw applies that velocity, draws the hero and runs the flight
 * timer bar. updatePhase plays heart loss or gain, then the life-loss sequence, and draws the
 * heads and the heart.
 */
public final class PlayerController
{
    /**
     * Per-frame displacement in world pixels, rewritten by updateMovement and added to the hero
     * position by moveAndDraw unless frozen.
     */
    public int velX;
    public int velY;
    /**
     * Downward speed for states 5 and 7: state 5 sets it back to 12 on each call, and state 7 adds
     * 4 per call.
     */
    private int fallSpeed = 12;
    private int targetIndex;
    public GameScreen game;
    /**
     * Vertical speed per jump step, with negative meaning up on screen: two zero steps, five
     * rising steps from -35 to -7, then eleven falling steps from 12 to 46.
     */
    private int[] jumpSpeeds;
    private int[] frameOffsets;
    /**
     * Movement state read by updateMovement: 1, 2, 3 and 6 follow the jumpSpeeds arc, 5 stands on
     * a tile or falls, 7 is the speeding-up fall that updatePhase sets when the last heart is
     * lost, and 8 is the arc at triple speed.
     */
    public int state;
    /**
     * reset sets it to 0 and the jump states step it before reading, so the first entry read is
     * index 1.
     */
    public int jumpIndex;
    public boolean falling;
    public boolean frozen;
    public boolean airborne;
    /**
     * Tile landed on during the current updateMovement call, or -1; it selects the carry added to
     * velX.
     */
    public int platformIndex = -1;
    public boolean heartChanging;
    public boolean ready = true;
    /**
     * Input shared statically: 0 none, 1 up, 2 down, 3 left, 4 right, matching the flying
     * velocities.
     */
    public static int direction = 0;
    private boolean dying;
    /**
     * 1 selects the heart-loss sequence in updatePhase and 2 the heart-gain one; it is read only
     * while heartChanging is set.
     */
    public static int heartChange;
    private static int subPhase = 1;
    public boolean jumpDisabled;
    public boolean flying;
    /**
     * Frames spent flying; the bar drawn in moveAndDraw is empty once this reaches 40.
     */
    public int wingTimer;
    private GameManager progress;

    public PlayerController(GameScreen game, GameManager progress)
    {
        jumpSpeeds = new int[] {0, 0, -35, -25, -17, -12, -7, 12, 17, 25, 35, 24, 28, 32, 36, 40, 44, 46};
        frameOffsets = new int[jumpSpeeds.length];
        targetIndex = -1;
        platformIndex = -1;
        ready = true;
        this.game = game;
        this.progress = progress;
    }

    // Picks the highest visible tile below the hero that is within horizontal reach
    private void findLandingIndex()
    {
        // Best Y starts 50 pixels below the bottom of the view (scrollY + screenHeight), so only a
        // tile whose Y is above that line can be chosen; -1 means none qualified.
        int minDist = game.scrollY + GameCanvas.screenHeight + 50;
        targetIndex = -1;

        for (int i = 0; i < game.stage.tileCount; ++i)
        {
            if (game.stage.tileSprites[i].isVisible())
            {
                // The checks treat tile X as its horizontal center and tile Y as its bottom, with
                // top at Y - height. The hero's X must lie within the tile span widened by 8
                // pixels each side, the tile top no more than 8 pixels above the hero's Y, and
                // that top above the bottom of the view. Example: a tile at X 120 with width 40
                // spans 100 to 140, so hero X 93 to 147 passes.
                boolean rightOfLeft = (game.stage.tileSprites[i].getX() - game.stage.tileSprites[i].getWidth() / 2 - game.heroSprite.getX()) < 8;
                boolean leftOfRight = (game.stage.tileSprites[i].getX() + game.stage.tileSprites[i].getWidth() / 2 - game.heroSprite.getX()) > -8;
                boolean withinTop = (game.stage.tileSprites[i].getY() - game.stage.tileSprites[i].getHeight() - game.heroSprite.getY()) >= -8;
                boolean withinBottom = (game.stage.tileSprites[i].getY() - game.stage.tileSprites[i].getHeight()) < game.scrollY + GameCanvas.screenHeight;

                // Among qualifying tiles the smallest Y wins, which is the topmost tile at or
                // below the hero.
                if (rightOfLeft && leftOfRight && withinTop && withinBottom && game.stage.tileSprites[i].getY() < minDist)
                {
                    minDist = game.stage.tileSprites[i].getY();
                    targetIndex = i;
                }
            }
        }
    }

    /**
     * Puts the hero in state 5 with action 9 frame 0 and no velocity, so the next movement call
     * either stands it on a tile or starts a fall.
     */
    public void reset()
    {
        ready = true;
        game.heroSprite.setAction(9);
        game.heroSprite.setFrameIndex(0);
        state = 5;
        velX = 0;
        velY = 0;
        jumpIndex = 0;
    }

    public void updatePhase()
    {
        int i;

        // heartChange 1 works in two passes: while the heart sprite is idle (action 0) one heart
        // is taken and a loss animation is chosen, and later calls play that animation one frame
        // per call.
        if (heartChanging)
        {
            switch (heartChange)
            {
                case 1:
                    if (game.heartSprite.getAction() != 0)
                    {
                        // With no hearts left the hero is switched to the state 7 fall; when the
                        // animation ends, control passes to the dying sequence below and any
                        // attack mode is cleared.
                        if (progress.hearts == 0)
                        {
                            state = 7;
                            game.stage.transitioning = true;

                            if (game.heartSprite.getFrameIndex() < game.heartSprite.getFrameCount() - 1)
                            {
                                game.heartSprite.nextFrame();
                                game.flashing = true;
                            }
                            else
                            {
                                dying = true;
                                heartChanging = false;

                                if (LevelRunner.attackMode != 0)
                                {
                                    for (i = 0; i < game.weaponSprites.length; ++i)
                                        game.weaponSprites[i].setFrameIndex(0);

                                    LevelRunner.attackMode = 0;
                                }
                            }
                        }
                        else if (game.heartSprite.getFrameIndex() < game.heartSprite.getFrameCount() - 1)
                        {
                            game.heartSprite.nextFrame();
                            game.flashing = true;
                        }
                        else
                        {
                            // After the animation the heart goes idle with its frame index equal
                            // to the hearts left.
                            game.heartSprite.setAction(0);
                            game.heartSprite.setFrameIndex(progress.hearts);
                            heartChanging = false;

                            if (LevelRunner.attackMode != 0)
                            {
                                for (i = 0; i < game.weaponSprites.length; ++i)
                                    game.weaponSprites[i].setFrameIndex(0);

                                LevelRunner.attackMode = 0;
                            }
                        }
                    }
                    else if (progress.hearts > 0)
                    {
                        // Going from 3 hearts to 2 chooses action 1, 2 to 1 action 2, and 1 to 0
                        // action 3; with hearts already 0 and the sprite idle, this pass changes
                        // nothing and heartChanging stays set.
                        --progress.hearts;
                        switch (progress.hearts)
                        {
                            case 0:
                                game.heartSprite.setAction(3);
                                game.heartSprite.setFrameIndex(0);
                                break;
                            case 1:
                                game.heartSprite.setAction(2);
                                game.heartSprite.setFrameIndex(0);
                                break;
                            case 2:
                                game.heartSprite.setAction(1);
                                game.heartSprite.setFrameIndex(0);
                        }
                    }
                    break;
                case 2:
                    // Heart gain plays the current heart animation to its last frame, then adds
                    // one heart, capped at 3.
                    if (game.heartSprite.getFrameIndex() < game.heartSprite.getFrameCount() - 1)
                    {
                        game.heartSprite.nextFrame();
                    }
                    else
                    {
                        if (progress.hearts < 3)
                            ++progress.hearts;

                        game.heartSprite.setAction(0);
                        game.heartSprite.setFrameIndex(progress.hearts);
                        heartChanging = false;
                    }
            }

        }

        if (dying)
        {
            // The loop acts only when i equals lives, so it steps headSprites[lives] one frame per
            // call; with 0 lives the body never runs and dying stays set.
            switch (subPhase)
            {
                case 1:
                    for (i = 1; i <= progress.lives; ++i)
                    {
                        if (i == progress.lives)
                        {
                            if (game.headSprites[progress.lives].getFrameIndex() < game.headSprites[progress.lives].getFrameCount() - 1)
                            {
                                game.headSprites[progress.lives].nextFrame();
                            }
                            else
                            {
                                // At the end of the head animation a spare life is spent: hearts
                                // refill to 3, the hero is frozen, flight ends, the counters reset
                                // and attack mode clears. On the last life the stage is marked
                                // game over instead.
                                if (progress.lives > 1)
                                {
                                    --progress.lives;
                                    progress.hearts = 3;
                                    game.stage.lifeLost = true;
                                    frozen = true;
                                    flying = false;
                                    progress.attempts = 0;
                                    progress.frameCounter = 0;

                                    if (LevelRunner.attackMode != 0)
                                    {
                                        for (int idx = 0; idx < game.weaponSprites.length; ++idx)
                                            game.weaponSprites[idx].setFrameIndex(0);

                                        LevelRunner.attackMode = 0;
                                    }
                                }
                                else
                                {
                                    game.stage.gameOver = true;
                                }

                                game.heartSprite.setAction(0);
                                game.heartSprite.setFrameIndex(progress.hearts);
                                dying = false;
                            }
                        }
                    }
            }
        }

        // headSprites is indexed from 1; head i is drawn at x -8 + 20i, so lives 1 to 3 sit at x
        // 12, 32 and 52.
        for (i = 1; i <= progress.lives; ++i)
            game.headSprites[i].drawAt(game.graphics, -8  + i * 20, 19);

        game.heartSprite.drawAt(game.graphics, 74, 20);
    }

    public void moveAndDraw()
    {
        // In phase 2 the hero takes an extra frame step here, and the flight timer below does not
        // advance.
        if (LevelRunner.phase == 2)
            game.heroSprite.nextFrame();

        if (!frozen)
            game.heroSprite.translate(velX, velY);

        // Positions are in world coordinates; subtracting scrollY gives the screen Y.
        game.heroSprite.drawAt(game.graphics, game.heroSprite.getX(), game.heroSprite.getY() - game.scrollY);

        if (flying)
        {
            game.directionNumberSprite.drawAt(game.graphics, game.heroSprite.getX(), game.heroSprite.getY() - game.scrollY - 15);
            game.directionNumberSprite.nextFrame();
            // Integer division shrinks the bar: wingTimer 0 gives 34, 20 gives 17, 39 gives 1 and
            // 40 gives 0. It is computed before the increment, so flight ends on the call that
            // reads wingTimer 40.
            int barWidth = 34 - 34 * wingTimer / 40;
            Painter.drawBarOutline(game.graphics, game.heroSprite.getX() - 17, game.heroSprite.getY() - game.scrollY - 45, 34, 6, 0);
            Painter.fillRect(game.graphics, game.heroSprite.getX() - 17, game.heroSprite.getY() - game.scrollY - 45, barWidth, 6, 16711680);

            if (LevelRunner.phase != 2)
                ++wingTimer;

            // An empty bar ends flight: the timer starts over, reset puts the hero in state 5, and
            // phase returns to 1.
            if (barWidth == 0)
            {
                flying = false;
                wingTimer = 0;
                reset();
                LevelRunner.phase = 1;
            }
        }
    }

    public void updateMovement()
    {
        if (!frozen)
        {
            int i;

            // Flying velocity depends on the hero action: action 12 holds velY at scrollSpeed when
            // idle and moves 10 up or down, while action 8 sinks at 3 and dives at 15. Under any
            // other action, velX and velY keep their previous values.
            if (flying)
            {
                if (game.heroSprite.getAction() == 12)
                {
                    switch (direction)
                    {
                        case 0:
                            velX = 0;
                            velY = game.scrollSpeed;
                            break;
                        case 1:
                            velX = 0;
                            velY = -10;
                            break;
                        case 2:
                            velX = 0;
                            velY = 10;
                            break;
                        case 3:
                            velX = -10;
                            velY = 0;
                            break;
                        case 4:
                            velX = 10;
                            velY = 0;
                    }
                }
                else if (game.heroSprite.getAction() == 8)
                {
                    switch (direction)
                    {
                        case 0:
                            velX = 0;
                            velY = 3;
                            break;
                        case 1:
                            velX = 0;
                            velY = -10;
                            break;
                        case 2:
                            velX = 0;
                            velY = 15;
                            break;
                        case 3:
                            velX = -10;
                            velY = 0;
                            break;
                        case 4:
                            velX = 10;
                            velY = 0;
                    }
                }

                game.heroSprite.nextFrame();
            }
            else
            {
                // platformIndex is cleared on each call, and only a landing found further down in
                // this same call sets it, so tile carry applies just on those calls.
                platformIndex = -1;

                if (direction == 3)
                {
                    velX = -10;

                    if (platformIndex != -1 && game.stage.tileSprites[platformIndex].getAction() == 1)
                        velX = game.stage.tileSpeeds[platformIndex] - 10;
                }

                if (direction == 4)
                {
                    velX = 10;

                    if (platformIndex != -1 && game.stage.tileSprites[platformIndex].getAction() == 1)
                        velX = game.stage.tileSpeeds[platformIndex] + 10;
                }

                // With no input, states 1 and 3 drift at -14 and 14 during the middle jump frames,
                // from frame 2 up to frameCount - 3; otherwise sideways motion stops. Directions 1
                // and 2 leave velX as it was.
                if (direction == 0)
                {
                    if (state == 1 && game.heroSprite.getFrameIndex() >= 2 && game.heroSprite.getFrameIndex() < game.heroSprite.getFrameCount() - 2)
                    {
                        velX = -14;
                    }
                    else if (state == 3 && game.heroSprite.getFrameIndex() >= 2 && game.heroSprite.getFrameIndex() < game.heroSprite.getFrameCount() - 2)
                    {
                        velX  = 14;
                    }
                    else
                    {
                        velX = 0;
                    }
                }

                switch (state)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                        // frameOffsets is rebuilt on each call; state 6 in level type 2 scales by
                        // 6/5 with Java truncation, so -35 becomes -42 and -7 becomes -8.
                        for (i = 0; i < jumpSpeeds.length; ++i)
                        {
                            if (state == 6)
                            {
                                if (GameScreen.levelType == 2)
                                    frameOffsets[i] = jumpSpeeds[i] * 6 / 5;
                                else
                                    frameOffsets[i] = jumpSpeeds[i];
                            }
                            else
                            {
                                frameOffsets[i] = jumpSpeeds[i];
                            }
                        }

                        // jumpIndex stops at the final entry, so a long fall keeps the last step
                        // speed plus scrollSpeed.
                        if (jumpIndex < frameOffsets.length - 1)
                            ++jumpIndex;

                        // Frames 0 to 5 are the rise and skip the landing check; from frame 6 on,
                        // each call looks for a tile to land on.
                        if (game.heroSprite.getFrameIndex() < 6)
                        {
                            velY = frameOffsets[jumpIndex] + game.scrollSpeed;
                            game.heroSprite.nextFrame();
                        }
                        else
                        {
                            findLandingIndex();

                            if (targetIndex != -1)
                            {
                                // A landing happens when the next Y (current Y plus scrollSpeed
                                // plus this step's speed) would pass the tile top; the hero then
                                // snaps 3 pixels below that top and stops vertically.
                                if (game.heroSprite.getY() + game.scrollSpeed + frameOffsets[jumpIndex] > game.stage.tileSprites[targetIndex].getY() - game.stage.tileSprites[targetIndex].getHeight())
                                {
                                    game.heroSprite.setPosition(game.heroSprite.getX(), game.stage.tileSprites[targetIndex].getY() - game.stage.tileSprites[targetIndex].getHeight() + 3);
                                    velY = 0;
                                    platformIndex = targetIndex;

                                    // Landing plays the last two animation frames: a jump to
                                    // frameCount - 2, a step to the last frame, then reset to
                                    // state 5 on the next call.
                                    if (game.heroSprite.getFrameIndex() < game.heroSprite.getFrameCount() - 1)
                                    {
                                        if (game.heroSprite.getFrameIndex() < game.heroSprite.getFrameCount() - 2)
                                        {
                                            game.heroSprite.setFrameIndex(game.heroSprite.getFrameCount() - 2);
                                            ready = true;
                                        }
                                        else
                                        {
                                            game.heroSprite.nextFrame();
                                        }
                                    }
                                    else
                                    {
                                        reset();
                                    }
                                }
                                else
                                {
                                    velY = game.scrollSpeed + frameOffsets[jumpIndex];

                                    // While airborne the frame advances only up to frameCount - 3,
                                    // keeping the last two frames for landing; with 12 frames it
                                    // stops at 9.
                                    if (game.heroSprite.getFrameIndex() < game.heroSprite.getFrameCount() - 2 - 1)
                                        game.heroSprite.nextFrame();

                                    airborne = true;
                                }
                            }
                            else
                            {
                                velY = game.scrollSpeed + frameOffsets[jumpIndex];

                                if (game.heroSprite.getFrameIndex() < game.heroSprite.getFrameCount() - 2 - 1)
                                    game.heroSprite.nextFrame();

                                airborne = true;
                            }
                        }
                        break;
                    case 5:
                        findLandingIndex();
                        fallSpeed = 12;

                        if (targetIndex != -1)
                        {
                            // Example: Y 200, scrollSpeed 2 and a tile top at 205 give 200 + 12 -
                            // 2 = 210, which is at least 205, so the hero snaps to 208 and stands.
                            if (game.heroSprite.getY() + fallSpeed - game.scrollSpeed >= game.stage.tileSprites[targetIndex].getY() - game.stage.tileSprites[targetIndex].getHeight())
                            {
                                velY = 0;
                                game.heroSprite.setPosition(game.heroSprite.getX(), game.stage.tileSprites[targetIndex].getY() - game.stage.tileSprites[targetIndex].getHeight() + 3);
                                platformIndex = targetIndex;
                                falling = false;
                                game.heroSprite.nextFrame();
                            }
                            else
                            {
                                // With no tile close enough, the hero falls 12 pixels per call and
                                // is flagged falling and airborne.
                                velY = fallSpeed;
                                falling = true;
                                airborne = true;
                            }
                        }
                        else
                        {
                            velY = fallSpeed;
                            falling = true;
                            airborne = true;
                        }
                        break;
                    case 7:
                        if (game.heroSprite.getAction() != 9)
                        {
                            game.heroSprite.setAction(9);
                            game.heroSprite.setFrameIndex(0);
                        }

                        // fallSpeed rises by 4 on each call, so starting from 12 the hero drops
                        // 16, 20, 24 and so on.
                        fallSpeed += 4;
                        velX = 0;
                        velY = fallSpeed;
                        System.out.println("英雄下落状态");
                        break;
                    case 8:
                        // Speeds are tripled here, so -35 becomes -105 and 46 becomes 138.
                        for (i = 0; i < jumpSpeeds.length; ++i)
                            frameOffsets[i] = jumpSpeeds[i] * 3;

                        // During frames 0 to 5 each call steps jumpIndex and sets velY; after that
                        // the sprite switches to action 3 and plays it through, and velY keeps the
                        // last value set.
                        if (game.heroSprite.getFrameIndex() < 6)
                        {
                            ++jumpIndex;
                            velY = game.scrollSpeed + frameOffsets[jumpIndex];
                            game.heroSprite.nextFrame();
                        }
                        else if (game.heroSprite.getAction() != 3)
                        {
                            game.heroSprite.setAction(3);
                            game.heroSprite.setFrameIndex(0);
                        }
                        else if (game.heroSprite.getFrameIndex() < game.heroSprite.getFrameCount() - 1)
                        {
                            game.heroSprite.nextFrame();
                        }
                        else
                        {
                            ++jumpIndex;
                        }

                        if (game.heroSprite.getY() > 300);
                }

                // Standing on a tile adds its carry: type 1 adds that tile's own speed, and types
                // 3 and 4 push 6 pixels right or left.
                if (platformIndex != -1)
                {
                    switch (game.stage.tileTypes[platformIndex])
                    {
                        case 1:
                            velX += game.stage.tileSpeeds[platformIndex];
                            break;
                        case 3:
                            velX += 6;
                            break;
                        case 4:
                            velX -= 6;
                    }
                }
            }

            // Wrap horizontally around the screen edges
            if (game.heroSprite.getX() < 10)
            {
                // With screenWidth 240, X 8 moves to 230 and X 235 moves to 10.
                game.heroSprite.setPosition(GameCanvas.screenWidth - 10, game.heroSprite.getY());
            }
            else if (game.heroSprite.getX() > GameCanvas.screenWidth - 10)
            {
                game.heroSprite.setPosition(10, game.heroSprite.getY());
            }

            // Dropping below the bottom of the view freezes the hero and starts the dying sequence
            // that updatePhase plays, whatever hearts remain.
            if (game.heroSprite.getY() > GameCanvas.screenHeight + game.scrollY)
            {
                LevelRunner.phase = 3;
                frozen = true;
                game.stage.transitioning = true;
                dying = true;
            }
            else if (game.heroSprite.getY() < game.scrollY + game.heroSprite.getHeight() + 20)
            {
                // Near the top of the view, within the hero's height plus 20 of scrollY, level
                // type 8 costs a heart with a flash, and flying ends; in each case the hero is
                // pushed to scrollY + height + 60, which is 40 pixels below the limit, and reset.
                if (GameScreen.levelType == 8)
                {
                    heartChanging = true;
                    heartChange = 1;
                    game.heroSprite.setPosition(game.heroSprite.getX(), game.scrollY + game.heroSprite.getHeight() + 60);
                    ready = true;
                    reset();
                    game.flashing = true;
                }

                if (flying)
                {
                    flying = false;
                    game.heroSprite.setPosition(game.heroSprite.getX(), game.scrollY + game.heroSprite.getHeight() + 60);
                    ready = true;
                    reset();
                    LevelRunner.phase = 1;
                }
            }
        }
    }
}
