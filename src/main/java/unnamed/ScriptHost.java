/*
 * Runs one script scene and answers the scripts' calls into the engine. playScene builds a
 * ScriptInstance with the given frame, stack and variable sizes, and pauseScene, resumeScene and
 * stopScene act on that instance. invoke picks a case by the hash of the called name and forwards
 * the arguments to drawing, touch, key, save, audio, animation, text and scene-change calls. Each
 * case that returns something writes into the one shared value field and returns it, so a caller
 * must read that result before the next call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScriptHost {
    /**
     * The only result holder. Every invoke case that returns something overwrites and returns this
     * same object, so a Value kept from an earlier call shows the latest result.
     */
    protected Value value = new Value();
    /**
     * Set once in the constructor. Scene changes, key and pointer enabling, loading, properties
     * and URL opening all go through it without a null check.
     */
    private GameScreen gameView;
    /**
     * Null until the first playScene. stopScene destroys it but keeps the reference, so isAlive
     * tells a live scene from a stopped one.
     */
    private ScriptInstance scene;

    public ScriptHost(GameScreen gv) {
        gameView = gv;
    }

    public String getName() {
        return "Script";
    }

    /**
     * Only a live previous instance is destroyed, so calling this after stopScene does not destroy
     * twice. If load throws, scene still refers to the new, unloaded instance and the second gc
     * request does not run.
     */
    public final void playScene(String resName, int maxFrames, int maxStack, int maxVars) {
        if (scene != null && scene.isAlive()) {
            scene.destroy();
        }

        // Clearing the reference before the gc request lets the old instance be collected before
        // the new one allocates its frames, stack and variables.
        scene = null;
        System.gc();
        scene = ScriptInstance.create(this, maxFrames, maxStack, maxVars, false);
        scene.load(resName);
        System.gc();
    }

    /**
     * Does nothing when no scene has been played or the scene is already paused, so repeated calls
     * pause only once.
     */
    public final void pauseScene() {
        if (scene != null && !scene.isPaused()) {
            scene.pause();
        }
    }

    /**
     * Does nothing when no scene exists or it is not paused, so it pairs with pauseScene.
     */
    public final void resumeScene() {
        if (scene != null && scene.isPaused()) {
            scene.resume();
        }
    }

    /**
     * The reference stays set after destroy, so a later playScene finds a dead instance and skips
     * destroying it again.
     */
    public final void stopScene() {
        if (scene != null && scene.isAlive()) {
            scene.destroy();
        }
    }

    /**
     * Empty in this class. It is public and not final, so a subclass can override it.
     */
    public void setActive(boolean enabled) {
    }

    /**
     * Draws nothing here. Scripted drawing goes through the DrawCommands calls in invoke instead.
     */
    public void draw(Graphics g) {
    }

    // Script functions are dispatched by the hash code of their name
    public Value invoke(ScriptInstance script, String function, Value[] args) {
        // Names with the same hash share one case, so a new function name must not hash to an
        // existing label. A name with no case throws EngineException with code 2. Arguments are
        // read by position without checks: too few arguments, or a wrong type behind a cast,
        // throws at run time. Functions that return null give the script no value.
        switch (function.hashCode()) {
            // Turns the draw queue numbered by args[0] on or off according to args[1].
            case -2110871157:
                DrawCommands.setQueueEnabled(args[0].getInt(), args[1].isTrue());
                return null;
            // Standard substring: start is inclusive, end is exclusive. For "hello" with 1 and 3
            // the result is "el", and indexes out of range throw.
            case -2061096091:
                value.setString(args[0].getString().substring(args[1].getInt(), args[2].getInt()));
                return value;
            case -2050879850:
                value.setInt(DrawCommands.getQueue());
                return value;
            case -2032088526:
                this.gameView.setKeysEnabled(args[0].isTrue());
                return null;
            case -2014179500:
                TouchRegions.removeRegion(script, args[0].getString());
                return null;
            // Each piece from Utils.split becomes its own string Value. The list gets one more
            // slot than there are pieces.
            case -2001811379: {
                String[] parts = Utils.split(args[0].getString(), args[1].getString());
                ObjectList list = new ObjectList(parts.length + 1);
                for (int i = 0; i < parts.length; i++) {
                    list.add(new Value(parts[i]));
                }
                value.setArray(list);
                return value;
            }
            case -1966667477:
                value.setInt(Utils.randomInt(args[0].getInt()));
                return value;
            // Clears the view's scenes, passing false to clearScenes.
            case -1921341406:
                this.gameView.clearScenes(false);
                return null;
            case -1905666137:
                Device.playSound(args[0].getString(), args[1].getInt());
                return null;
            // For an active script, returns the name in Keys.names for the last pressed key, or
            // null when that slot has no name.
            case -1819965287:
                // Key and touch queries answer as if nothing were pressed when
                // script.isActiveInStack() is false. This keeps input from reaching scripts that
                // are not active.
                if (script.isActiveInStack()) {
                    String button = Keys.names[Keys.getLastPressed()];

                    if (button != null) {
                        value.setString(button);
                    } else {
                        value.setNull();
                    }
                } else {
                    value.setNull();
                }
                return value;
            // Looks the key up by its name in args[0] and reports whether it is pressed, or false
            // for an inactive script.
            case -1819965286:
                if (script.isActiveInStack()) {
                    value.setBool(Keys.isPressed(Keys.indexOf(args[0].getString())));
                } else {
                    value.setBool(false);
                }
                return value;
            // Passes the key slot and the two int arguments to Keys.isHeld. An inactive script
            // always gets false.
            case -1819965284:
                if (script.isActiveInStack()) {
                    value.setBool(Keys.isHeld(Keys.indexOf(args[0].getString()), args[1].getInt(), args[2].getInt()));
                } else {
                    value.setBool(false);
                }
                return value;
            // Swaps one name for another in the player's replacements. It returns nothing to the
            // script.
            case -1700757819: {
                AnimationPlayer r = (AnimationPlayer) args[0].getObject();
                r.replace(args[1].getString(), args[2].getString());
                return null;
            }
            case -1700387016:
                SaveDataManager.delete();
                return null;
            // The font size is applied only while the "UseEffect" setting is true. Otherwise the
            // call is silently ignored.
            case -1547797377:
                if (Settings.getBool("UseEffect")) {
                    DrawCommands.setFontSize(args[0].getInt());
                }
                return null;
            // Advances the player with update and returns the player as an object value.
            case -1545521604: {
                AnimationPlayer r = (AnimationPlayer) args[0].getObject();
                value.setObject(r.update());
                return value;
            }
            // Parses the string into Fixed's int representation. Cases -1175111130, -691396262 and
            // -682736691 convert, multiply and divide in that same representation.
            case -1531722680:
                value.setInt(Fixed.parse(args[0].getString()));
                return value;
            // Reports whether the named touch region of this script is active. An inactive script
            // always gets false.
            case -1499974880:
                if (script.isActiveInStack()) {
                    value.setBool(TouchRegions.isRegionActive(script, args[0].getString()));
                } else {
                    value.setBool(false);
                }
                return value;
            case -1499974878:
                if (script.isActiveInStack()) {
                    value.setBool(TouchRegions.isTriggered(script, args[0].getString(), args[1].getInt(), args[2].getInt()));
                } else {
                    value.setBool(false);
                }
                return value;
            case -1482170790:
                value.setBool(SaveDataManager.exists(args[0].getString()));
                return value;
            case -1346173417:
                value.setObject(CachedImage.getImage((Resource) args[0].getObject()));
                return value;
            case -1320569657:
                SaveDataManager.remove(args[0].getString());
                return null;
            case -1315400471:
                value.setBool(Utils.isNumeric(args[0].getString()));
                return value;
            case -1241136214:
                TouchRegions.clear();
                return null;
            // The property comes from the game view. A missing key gives the script null, not an
            // empty string.
            case -1223786435: {
                String text = getProperty(args[0].getString());
                if (text != null) {
                    value.setString(text);
                } else {
                    value.setNull();
                }
                return value;
            }
            case -1175111130:
                value.setInt(Fixed.toInt(args[0].getInt()));
                return value;
            // Each scene change in this switch first runs GameScreen.resetState and
            // DrawCommands.reset, so draw state from the old scene is not carried into the new
            // one.
            case -1163155950:
                GameScreen.resetState();
                DrawCommands.reset();
                this.gameView.startInitialScene();
                return null;
            // args[0] is an index into Settings.palette. An index outside the palette throws
            // ArrayIndexOutOfBoundsException.
            case -1149837685:
                DrawCommands.setColor(Settings.palette[args[0].getInt()]);
                return null;
            case -1143648826:
                DrawCommands.fillTriangle(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(),
                        args[4].getInt(), args[5].getInt());
                return null;
            case -1122668441:
                // The touch deltas are taken per named region of this script. The boolean goes
                // straight through to TouchRegions.
                value.setInt(TouchRegions.getTouchDeltaX(script, args[0].getString(), args[1].isTrue()));
                return value;
            case -1122667480:
                value.setInt(TouchRegions.getTouchDeltaY(script, args[0].getString(), args[1].isTrue()));
                return value;
            // Sets the named key slot and the key linked to it to the same state, so both always
            // change together.
            case -1045834073: {
                int slotIndex = Keys.indexOf(args[0].getString());
                boolean state = args[1].isTrue();
                Keys.setEnabled(slotIndex, state);
                int linked = Keys.getLinkedKey(slotIndex);
                Keys.setEnabled(linked, state);
                return null;
            }
            // Resets the clip to the full screen, using the "ScreenW" and "ScreenH" settings.
            case -1042738811:
                DrawCommands.setClip(0, 0, Settings.getInt("ScreenW"), Settings.getInt("ScreenH"));
                return null;
            case -971182378:
                TouchRegions.reset();
                return null;
            case -804281613:
                value.setInt(Utils.elapsedMillis());
                return value;
            case -691396262:
                value.setInt(Fixed.multiply(args[0].getInt(), args[1].getInt()));
                return value;
            case -682736691:
                value.setInt(Fixed.div(args[0].getInt(), args[1].getInt()));
                return value;
            case -618663940:
                DrawCommands.drawLine(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            case -498610017:
                if (script.isActiveInStack()) {
                    value.setBool(TouchRegions.isTouching());
                } else {
                    value.setBool(false);
                }
                return value;
            case -455417496:
                value.setString(Utils.replaceAll(args[0].getString(), args[1].getString(), args[2].getString()));
                return value;
            case -413788113:
                value.setBool(SaveDataManager.load());
                return value;
            case -410738487:
                DrawCommands.endBuffer();
                return null;
            case -371755117:
                // Both clear-screen cases take a colour. This one reads it from the palette, and
                // -371755115 builds it from three components with rgb.
                DrawCommands.clearScreen(Settings.palette[args[0].getInt()]);
                return null;
            case -371755115:
                DrawCommands.clearScreen(rgb(args[0].getInt(), args[1].getInt(), args[2].getInt()));
                return null;
            case -299064051:
                DrawCommands.fillRect(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            case -210896415:
                this.gameView.stopLoop();
                return null;
            case -175776350:
                DrawCommands.endText();
                return null;
            case -131296515:
                DrawCommands.drawRect(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            case -61787980: {
                // update returns the player, and its current animation, action and frame pick
                // which events are gathered.
                AnimationPlayer r = ((AnimationPlayer) args[0].getObject()).update();
                // Animation.events and Animation.eventValues are shared lists cleared on every
                // call. The list returned here stays valid only until this function runs again.
                IntStack events = Animation.events;
                ObjectList list = Animation.eventValues;
                events.clear();
                list.clear();
                // runEvents fills the int stack, then Utils.copyInto moves the entries into the
                // value list that the script receives.
                r.animation.runEvents(events, r.action, r.frame);
                Utils.copyInto(events, list);
                value.setArray(list);
                return value;
            }
            // Arguments that the called variant does not take are reset to 0
            case -44017977:
                args[1].setInt(0);
                // Fall through
            case -44017976:
                args[2].setInt(0);
                // Fall through
            case -44017975:
                args[3].setInt(0);
                // Fall through
            case -44017974:
                args[4].setInt(0);
                // Fall through
            case -44017973:
                args[5].setInt(0);
                // Fall through
            case -44017972:
                args[6].setInt(0);
                // Fall through
            case -44017971:
                args[7].setInt(0);
                // Fall through
            case -44017970:
                args[8].setInt(0);
                // The break, unlike return, leads to the queued custom draw after the switch.
                break;
            // This variant uses all eight extra arguments, so it zeroes none.
            case -44017969:
                break;
            case 118998693:
                DrawCommands.drawArc(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(),
                        args[4].getInt(), args[5].getInt());
                return null;
            case 119550670:
                Device.vibrate(args[0].getInt());
                return null;
            case 123695623:
                DrawCommands.setClip(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            case 142479327:
                SaveDataManager.put(args[0].getString(), args[1]);
                return null;
            // start sets timer to the delay. isRunning reports true while timer is above zero, and
            // start also sets the "textMovie" setting.
            case 176865300: {
                TextMovie movie = (TextMovie) args[0].getObject();
                movie.start(args[1].getInt(), args[2].getInt());
                return null;
            }
            case 208130497:
                value.setInt(Device.getVolume());
                return value;
            // layout stores two entries per line, its end index and its pixel width, so the line
            // count is half the stack size.
            case 260900758: {
                TextMovie movie = (TextMovie) args[0].getObject();
                value.setInt(movie.getLineCount());
                return value;
            }
            case 275219180:
                this.gameView.setPointerEnabled(args[0].isTrue());
                return null;
            case 275521197:
                TouchRegions.scroll(args[0].getInt(), args[1].getInt(), false);
                return null;
            case 275521198:
                TouchRegions.scroll(args[0].getInt(), args[1].getInt(), args[2].isTrue());
                return null;
            // Pops the current scene after the usual reset, passing args[0] as a boolean.
            case 350226482:
                GameScreen.resetState();
                DrawCommands.reset();
                this.gameView.popScene(args[0].isTrue());
                return null;
            case 357096402:
                value.copyFrom(SaveDataManager.get(args[0].getString()));
                return value;
            // Loads the animation named in args[0] and returns a new player wrapping it.
            case 377700778:
                value.setObject(new AnimationPlayer(Animation.load(args[0].getString(), args[1].isTrue())));
                return value;
            case 412644619:
                DrawCommands.setQueue(args[0].getInt());
                return null;
            case 477813502:
                ResourcePool.harvest();
                return null;
            // Points the draw queue at the player's layer, so what follows is drawn on that layer.
            case 522728746:
                DrawCommands.setQueue(((AnimationPlayer) args[0].getObject()).getLayer());
                return null;
            case 672219523:
                TouchRegions.addRegion(script, args[0].getString(),
                        args[1].getInt(), args[2].getInt(), args[3].getInt(),
                        args[4].getInt(), args[5].getInt());
                return null;
            // Same as 672219523, but the fourth and fifth int arguments are frame 0's width and
            // height plus padding. For a 32 by 16 image with padding 4 and 4, they become 36 and
            // 20.
            case 672219524: {
                Resource r = (Resource) args[3].getObject();
                CachedImage image = CachedImage.getImage(r);

                TouchRegions.addRegion(script, args[0].getString(),
                        args[1].getInt(), args[2].getInt(),
                        image.getWidth(0) + args[4].getInt(), image.getHeight(0) + args[5].getInt(),
                        args[6].getInt());
                return null;
            }
            case 681844558:
                value.setBool(openUrl(args[0].getString()));
                return value;
            case 704152902:
                value.setInt(TouchRegions.getLastX());
                return value;
            case 704153863:
                value.setInt(TouchRegions.getLastY());
                return value;
            case 727202108:
                DrawCommands.setTextStyle(args[0].getInt(), args[1].getInt(), args[2].getInt());
                return null;
            case 757325680:
                this.gameView.beginLoading();
                return null;
            // Overwrites a palette entry. Every later palette lookup, including colour codes in
            // text drawn afterwards, uses the new value.
            case 867433675:
                Settings.palette[args[0].getInt()] = args[1].getInt();
                return null;
            case 896593483:
                Log.print(args[0].toString());
                return null;
            case 968341738:
                DrawCommands.drawString(args[0].getString(), args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            case 1053982829:
                DrawCommands.drawBitmap((Bitmap) CachedImage.getImage((Resource) args[0].getObject()), args[1].getInt(),
                        args[2].getInt(), args[3].getInt(), args[4].getInt());
                return null;
            // The two scale arguments are converted to Fixed form and multiplied by Fixed.SCALE
            // before they reach drawSpriteFrame.
            case 1053982831: {
                int scaleX = Fixed.multiply(Fixed.toFixed(args[4].getInt()), Fixed.SCALE);
                int scaleY = Fixed.multiply(Fixed.toFixed(args[5].getInt()), Fixed.SCALE);
                DrawCommands.drawSpriteFrame((Sprite) CachedImage.getImage((Resource) args[0].getObject()), args[1].getInt(),
                        args[2].getInt(), args[3].getInt(), scaleX, scaleY, args[6].getInt());
                return null;
            }
            case 1053982833:
                DrawCommands.drawPicture((Picture) CachedImage.getImage((Resource) args[0].getObject()), args[1].getInt(),
                        args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt(), args[6].getInt(), args[7].getInt(), args[8].getInt());
                return null;
            case 1100481719:
                DrawCommands.fillAlphaRect(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(),
                        Settings.palette[args[4].getInt()], args[5].getInt());
                return null;
            case 1127704104: {
                String name = args[0].getString();
                int width = args[1].getInt();
                value.setObject(CachedImage.loadPicture(name, width, args[2].getInt()));
                return value;
            }
            case 1127706988: {
                String name = args[0].getString();
                int width = args[1].getInt();
                value.setObject(CachedImage.loadBitmap(name, width, args[2].getInt(), args[3].isTrue()));
                return value;
            }
            case 1127720442: {
                String name = args[0].getString();
                int width = args[1].getInt();
                value.setObject(CachedImage.loadSprite(name, width, args[2].getInt(), args[3].isTrue()));
                return value;
            }
            // Builds a new TextMovie and lays the text out at once against the given resource,
            // maximum width and colour code.
            case 1189648669: {
                String text = args[0].getString();
                Resource r = (Resource) args[1].getObject();
                int maxWidth = args[2].getInt();
                int colorCode = args[3].getInt();
                TextMovie movie = new TextMovie();
                movie.layout(text, r, maxWidth, colorCode);
                value.setObject(movie);
                return value;
            }
            case 1218276405: {
                Resource r = (Resource) args[0].getObject();
                CachedImage image = CachedImage.getImage(r);
                value.setInt(image.getHeight(0));
                return value;
            }
            case 1218290820: {
                Resource r = (Resource) args[0].getObject();
                CachedImage image = CachedImage.getImage(r);
                value.setInt(image.getWidth(0));
                return value;
            }
            // A zero scale on either axis draws both axes at Fixed.ONE, so zero means no scale was
            // set.
            case 1231986261: {
                AnimationPlayer r = ((AnimationPlayer) args[0].getObject()).update();
                if (r.scaleX == 0 || r.scaleY == 0) {
                    DrawCommands.drawAnimationScaled(r.animation, r.action, args[1].getInt(), r.frame, args[2].getInt(),
                            args[3].getInt(), Fixed.ONE, Fixed.ONE, r.replacements);
                } else {
                    DrawCommands.drawAnimationScaled(r.animation, r.action, args[1].getInt(), r.frame, args[2].getInt(),
                            args[3].getInt(), r.scaleX, r.scaleY, r.replacements);
                }
                return null;
            }
            case 1231986262: {
                AnimationPlayer r = ((AnimationPlayer) args[0].getObject()).update();
                DrawCommands.drawAnimation(r.animation, r.action, args[1].getInt(), r.frame, args[2].getInt(),
                        args[3].getInt(), args[4].getInt(), r.replacements);
                return null;
            }
            // Sets three int values on the player through set.
            case 1354659517: {
                AnimationPlayer a = (AnimationPlayer) args[0].getObject();
                a.set(args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            }
            case 1358862922:
                SaveDataManager.save();
                return null;
            // args[0] must refer to a variable, because the new mask is written back through
            // resolveRef. With mask 5 (binary 101), setting bit 1 gives 7, and clearing bit 0
            // gives 4.
            case 1388460607: {
                int mask = args[0].resolveRef().getInt();
                args[0].resolveRef().setInt(setBit(mask, args[1].getInt(), args[2].isTrue()));
                return null;
            }
            case 1433735847: {
                String resName = args[0].getString();
                value.setObject(Font.load(resName));
                return value;
            }
            // Draws the laid-out tokens from start for count entries. The spacing, position and
            // anchor are passed straight to DrawCommands.
            case 1475611894: {
                TextMovie movie = (TextMovie) args[0].getObject();
                int start = args[1].getInt();
                int count = args[2].getInt();
                int spacing = args[3].getInt();
                int x = args[4].getInt();
                int y = args[5].getInt();
                int anchor = args[6].getInt();
                DrawCommands.drawTextMovie(movie, start, count, spacing, x, y, anchor);
                return null;
            }
            case 1562633074:
                Device.setVolume(args[0].getInt());
                return null;
            case 1581741119: {
                GameScreen.resetState();
                DrawCommands.reset();
                // The new scene reuses the frame, stack and variable sizes of this host's scene, so
                // getSizes must return at least three entries. It is played on
                // the view's current scene host, which need not be this host.
                int[] params = this.scene.getSizes();
                this.gameView.getCurrentScene().playScene(args[0].getString(), params[0], params[1], params[2]);
                return null;
            }
            // Same as 1581741119 but with explicit frame, stack and variable sizes taken from
            // args[1] to args[3].
            case 1581741122:
                GameScreen.resetState();
                DrawCommands.reset();
                this.gameView.getCurrentScene().playScene(args[0].getString(), args[1].getInt(), args[2].getInt(),
                        args[3].getInt());
                return null;
            case 1581860387:
                DrawCommands.drawNumber(args[0].getInt(), args[1].isTrue(), args[2].getInt(), args[3].getInt(),
                        args[4].getInt());
                return null;
            case 1581860389:
                DrawCommands.drawBitmapFlipped((Bitmap) CachedImage.getImage((Resource) args[0].getObject()), args[1].getInt(),
                        args[2].isTrue(), args[3].getInt(), args[4].getInt(), args[5].getInt(), args[6].getInt());
                return null;
            case 1581860390:
                DrawCommands.drawSpriteFlipped((Sprite) CachedImage.getImage((Resource) args[0].getObject()), args[1].getInt(),
                        args[2].isTrue(), args[3].getInt(), args[4].getInt(), args[5].getInt(), args[6].getInt(),
                        args[7].getInt());
                return null;
            case 1601973143:
                Device.stopMusic();
                return null;
            case 1614625563: {
                AnimationPlayer r = (AnimationPlayer) args[0].getObject();
                r.setPosition(args[1].getInt(), args[2].getInt());
                return null;
            }
            case 1647745739:
                this.gameView.endLoading();
                return null;
            case 1681701536:
                Device.stopSound(args[0].getInt());
                return null;
            case 1714749573:
                Device.stopAll();
                return null;
            case 1744591371: {
                TextMovie movie = (TextMovie) args[0].getObject();
                value.setBool(movie.isRunning());
                return value;
            }
            // Switches to the scene named in args[0] after the usual reset, passing args[1] as a
            // boolean.
            case 1745270073:
                GameScreen.resetState();
                DrawCommands.reset();
                this.gameView.switchScene(args[0].getString(), args[1].isTrue());
                return null;
            case 1757908724:
                DrawCommands.beginText(args[0].getInt(), args[1].getInt(), args[2].getInt());
                return null;
            case 1809349185: {
                Resource r = (Resource) args[0].getObject();
                CachedImage.releaseImage(r);
                return null;
            }
            // Re-lays out an existing movie. layout returns early when text is the same String
            // object and the resource, width and colour code match, so an equal but separate
            // string is laid out again.
            case 1810681490: {
                TextMovie movie = (TextMovie) args[0].getObject();
                String text = args[1].getString();
                Resource r = (Resource) args[2].getObject();
                int maxWidth = args[3].getInt();
                int colorCode = args[4].getInt();
                movie.layout(text, r, maxWidth, colorCode);
                return null;
            }
            case 1878694585:
                Device.playMusic(args[0].getString(), args[1].getInt());
                return null;
            // Bit 2 of 5 (binary 101) is set, so it gives true. Bit 1 is not set, so it gives
            // false.
            case 1949573066:
                value.setBool(testBit(args[0].getInt(), args[1].getInt()));
                return value;
            case 2002429648:
                Keys.reset();
                return null;
            case 2017901986:
                DrawCommands.fillArc(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(),
                        args[4].getInt(), args[5].getInt());
                return null;
            // Plays the action in args[1], always with 0 as the second play argument.
            case 2101559457: {
                AnimationPlayer r = (AnimationPlayer) args[0].getObject();
                r.play(args[1].getInt(), 0);
                return null;
            }
            case 2101559459: {
                AnimationPlayer r = (AnimationPlayer) args[0].getObject();
                r.playLoop(args[1].getInt(), args[2].isTrue(), args[3].isTrue());
                return null;
            }
            // A name whose hash matches no case, or an arity variant that does not exist, ends
            // here with code 2.
            default:
                throw new EngineException(2, "Invalid function :" + function);
        }

        // Reached only from the argument-resetting cases. It passes this host, the name in args[0]
        // and args[1] to args[8], each through Utils.addEntry, to DrawCommands.drawCustom.
        DrawCommands.drawCustom(this, args[0].getString(),
                Utils.addEntry(args[1]), Utils.addEntry(args[2]), Utils.addEntry(args[3]), Utils.addEntry(args[4]),
                Utils.addEntry(args[5]), Utils.addEntry(args[6]), Utils.addEntry(args[7]), Utils.addEntry(args[8]));
        return null;
    }

    public void drawCustom(Graphics gc, DrawCommand ele) {
        // This class has no custom drawing. A custom command that reaches it throws
        // EngineException with code 3 and the command's name, so subclasses that queue custom
        // commands override this method.
        throw new EngineException(3, "Don't find customDraw: " + ele.name);
    }

    /**
     * Plain delegation to the game view. A null result is turned into a script null by the caller.
     */
    private String getProperty(String key) {
        return gameView.getProperty(key);
    }

    private boolean openUrl(String url) {
        return gameView.openUrl(url);
    }

    /**
     * The components are not masked, so each must be 0 to 255. For example, 255, 128 and 0 give
     * 0xFF8000, while 256 for blue would spill into green.
     */
    private static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Java uses only the low five bits of the shift count, so num 33 acts on bit 1. Clearing uses
     * the inverted one-bit mask, and setting ORs it in.
     */
    private static int setBit(int bitset, int num, boolean enabled) {
        int r;

        if (!enabled) {
            r = bitset & ~(1 << num);
        } else {
            r = bitset | (1 << num);
        }

        return r;
    }

    /**
     * The same five-bit shift rule applies, so bit 32 tests bit 0. Only the masked bit decides the
     * result.
     */
    private static boolean testBit(int bitset, int bit) {
        int mask = 1 << bit;

        if ((bitset & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
