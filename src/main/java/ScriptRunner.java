/*
 * Loads a script program from a data stream and runs it against a BattleMap. The loading
 * constructor reads global variable declarations, a table of (block id, code offset) pairs and a
 * flat int array of instructions, then runs block 1 once. triggerUpdate, triggerInteract,
 * triggerTouch and triggerCollide later run blocks 2, 3, 4 and 12, passing game values as
 * parameters. executeBlock steps through one block with a program counter per call level; opcodes
 * 65549 and 65550 either call another block recursively or go to the built-in tables in
 * executeSpecial and evalFunction. Variables live in one shared value stack split into frames by
 * type-0 markers and are searched before the globals in locals, and every built-in handler must
 * move pcStack[depth] past its own operands.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Holds one loaded program together with its call state and variable storage, and keeps a single
 * world reference that the built-ins act on.
 */
final class ScriptRunner {

    /**
     * Map that the built-in opcodes read and change; it is assigned only by the loading
     * constructor.
     */
    private BattleMap world;
    /**
     * Whole program as one int array; block offsets in blockIds and jump targets inside
     * instructions are absolute indexes into it.
     */
    private int[] code;
    /**
     * Program counter for each call level. executeBlock raises depth before storing its counter at
     * pcStack[depth], so a caller's counter stays one slot lower and survives the nested call; the
     * value -1 marks a block that has returned.
     */
    private int[] pcStack;
    /**
     * Index of the running call level in pcStack; 0 while no block runs, raised and lowered once
     * per executeBlock.
     */
    private byte depth;
    /**
     * Value stack shared by all frames: each executeBlock pushes a type-0 marker, then its
     * parameters and any locals its declaration opcodes create, and popToMarker removes all of
     * them at the end.
     */
    private Stack stack;
    /**
     * Global variables declared at load time; findVariable looks here only after the current frame
     * has no match.
     */
    private Stack locals;

    /**
     * Flat pairs read from the stream: even indexes hold block ids, the following odd index holds
     * that block's code offset. For example [1, 0, 2, 37] puts block 1 at offset 0 and block 2 at
     * offset 37.
     */
    public int[] blockIds;
    /**
     * One parameter stack per pair in blockIds, found at pairIndex >>> 1. Its Values are created
     * on the first call to that block and then overwritten in place on every later call.
     */
    public Stack[] blocks;

    /**
     * Trigger methods return at once while this is false; it becomes true only in the loading
     * constructor, so an instance made by the no-arg constructor ignores all triggers.
     */
    boolean ready = false;


    /**
     * Leaves every field unset; ready stays false, so the trigger methods do nothing on such an
     * instance.
     */
    public ScriptRunner() {}

    /**
     * Reads three sections in a fixed order from the stream (globals, block table, code) and then
     * runs block 1, so the stream must hold them in exactly that order.
     */
    public ScriptRunner(BattleMap map, DataInputStream in) {
        world = map;
        // Call frames for all nesting levels share this one stack.
        stack = new Stack(75);
        // This entry sits below every frame, so frame markers pushed later by executeBlock never
        // land at index 0.
        stack.add(Value.marker());
        locals = new Stack(20);
        // Thirty slots bound how deeply blocks can call one another; slot 0 holds -1 and the first
        // executeBlock uses slot 1.
        pcStack = new int[30];
        pcStack[0] = -1;
        depth = 0;

        // The count is in ints, not entries, and the loop steps by 2. A count of 6 reads three
        // (type, id) pairs, six 4-byte reads in all.
        int n = Midlet.readBigEndianInt(in, 2);
        for (int i = 0; i < n; i += 2) {
            // Each declaration is a type code followed by a number that becomes the first argument
            // of the Value factory, the same position the trigger methods use for their slot
            // numbers 0, 1 and 2.
            int typeIndex = Midlet.readBigEndianInt(in, 4);
            int valueIndex = Midlet.readBigEndianInt(in, 4);
            Value v;
            // Type codes here match the type field tested elsewhere: 1 is taken as an int and 7 as
            // a string by the add opcodes, and 4 as a boolean by storeValue.
            switch (typeIndex) {
                case 1: v = Value.ofInt(valueIndex, 0); break;
                case 2: v = Value.ofBuilding(valueIndex, (Building) null); break;
                case 3: v = Value.ofTile(valueIndex); break;
                case 4: v = Value.ofBool(valueIndex); break;
                case 5: v = Value.ofUnit(valueIndex, (BattleUnit) null); break;
                case 6: v = Value.ofMap(valueIndex); break;
                case 7: v = Value.ofString(valueIndex); break;
                case 8: v = Value.ofTurret(valueIndex); break;
                case 9: v = Value.ofProjectile(valueIndex); break;
                case 10: v = Value.ofActor(valueIndex, (Actor) null); break;
                case 11: v = Value.ofVector(valueIndex); break;
                default: v = null; break;
            }
            locals.add(v);
        }

        // pairs of (block id, code offset)
        int blockCount = Midlet.readBigEndianInt(in, 2);
        // The raw ints are kept as read: a count of 6 gives ids at indexes 0, 2, 4 and their code
        // offsets at 1, 3, 5.
        blockIds = new int[blockCount];
        for (int i = 0; i < blockCount; i++) {
            int v = Midlet.readBigEndianInt(in, 4);
            blockIds[i] = v;
        }

        // One stack per pair, so a count of 6 makes three stacks and the pair starting at index 4
        // uses blocks[2].
        blocks = new Stack[blockCount >>> 1];
        int stacksNeeded = blockCount >>> 1;
        for (int i = 0; i < stacksNeeded; i++) {
            blocks[i] = new Stack(10);
        }

        // The code length is itself a 4-byte count of ints, each instruction word following as a
        // 4-byte read.
        int codeLen = Midlet.readBigEndianInt(in, 4);
        code = new int[codeLen];
        for (int i = 0; i < codeLen; i++) {
            int v = Midlet.readBigEndianInt(in, 4);
            code[i] = v;
        }

        // Set before block 1 runs, so the trigger methods are already live from the moment the
        // start block executes.
        ready = true;
        int bi;
        // Block 1 runs once at load time; its parameter stack is still empty here, so executeBlock
        // binds no parameters for it.
        if ((bi = indexOfBlock(1)) != -1) {
            executeBlock(blockIds[bi + 1], blocks[bi >>> 1]);
        }
    }

    /**
     * Runs block 2 with whatever its parameter stack holds; nothing in the trigger path fills that
     * stack, so it only has values if a call opcode targeted block 2 earlier.
     */
    public final void triggerUpdate() {
        int bi;
        if (!ready) return;
        if ((bi = indexOfBlock(2)) != -1) {
            executeBlock(blockIds[bi + 1], blocks[bi >>> 1]);
        }
    }

    /**
     * Runs block 4 with three parameters: the tile x, tile y and the unit involved.
     */
    public final void triggerTouch(int tx, int ty, BattleUnit unit) {
        int bi;
        if (!ready) return;
        if ((bi = indexOfBlock(4)) != -1) {
            Stack st;
            // The three Values are built on the first touch and only updated afterwards, so
            // executeBlock always receives the same objects and reassigns their ids from block 4's
            // header.
            if ((st = blocks[bi >>> 1]).isEmpty()) {
                st.add(Value.ofInt(0, tx));
                st.add(Value.ofInt(1, ty));
                st.add(Value.ofUnit(2, unit));
            } else {
                ((Value) st.get(0)).setInt(tx);
                ((Value) st.get(1)).setInt(ty);
                ((Value) st.get(2)).set(unit);
            }
            // blockIds[bi + 1] is the offset paired with the matched id, and bi >>> 1 picks the
            // stack belonging to that pair.
            executeBlock(blockIds[bi + 1], st);
        }
    }

    /**
     * Runs block 3 with the same three-parameter layout as triggerTouch: tile x, tile y and unit.
     */
    public final void triggerInteract(int tx, int ty, BattleUnit unit) {
        int bi;
        if (!ready) return;
        if ((bi = indexOfBlock(3)) != -1) {
            Stack st;
            // First call creates the three Values; later calls set their contents so the stack
            // keeps a fixed size of three.
            if ((st = blocks[bi >>> 1]).isEmpty()) {
                st.add(Value.ofInt(0, tx));
                st.add(Value.ofInt(1, ty));
                st.add(Value.ofUnit(2, unit));
            } else {
                ((Value) st.get(0)).setInt(tx);
                ((Value) st.get(1)).setInt(ty);
                ((Value) st.get(2)).set(unit);
            }
            executeBlock(blockIds[bi + 1], st);
        }
    }

    /**
     * Runs block 12 with the two colliding units as its two parameters, in the order given.
     */
    public final void triggerCollide(BattleUnit u1, BattleUnit u2) {
        int bi;
        if (!ready) return;
        if ((bi = indexOfBlock(12)) != -1) {
            Stack st;
            // Creates the two unit Values once and afterwards updates them in place.
            if ((st = blocks[bi >>> 1]).isEmpty()) {
                st.add(Value.ofUnit(0, u1));
                st.add(Value.ofUnit(1, u2));
            } else {
                ((Value) st.get(0)).set(u1);
                ((Value) st.get(1)).set(u2);
            }
            executeBlock(blockIds[bi + 1], st);
        }
    }

    // Interprets the block starting at blockOffset; parameters come from st.
    public final Object executeBlock(int blockOffset, Stack st) {
        // Starts this call's frame; everything pushed from here until popToMarker belongs to this
        // call and is invisible to the caller's variable lookups.
        pushMarker();
        Value result;
        if (st != null) {
            // Block header: code[blockOffset + 1] is -1 when the block returns nothing,
            // code[blockOffset + 2] is the parameter count, then two ints per parameter from
            // blockOffset + 3, the second being the parameter's variable id. Parameter i takes id
            // code[blockOffset + 4 + 2i], so i = 1 reads blockOffset + 6.
            for (int i = 0; i < st.size(); i++) {
                Value v;
                (v = (Value) st.get(i)).id = code[blockOffset + 4 + (i << 1)];
                // Pushes the parameter into the new frame so findVariable can find it by the id
                // just assigned.
                storeValue(v);
            }
        }
        result = null;
        // Raising depth first gives this call its own counter slot while the caller's counter
        // stays untouched below it.
        depth++;
        // The body starts after the 3-int header and two ints per parameter: with blockOffset 40
        // and 2 parameters the counter starts at 40 + 3 + 4 = 47.
        pcStack[depth] = blockOffset + 3 + (code[blockOffset + 2] << 1);
        // Runs until a return opcode sets the counter to -1; the handled cases either step past
        // their operands or replace the counter with a jump target.
        while (pcStack[depth] != -1) {
            switch (code[pcStack[depth]]) {
                // Return has the layout [0, variable id]; the variable is looked up only when the
                // header says the block returns something, and the loop ends either way.
                case 0: {
                    if (code[blockOffset + 1] != -1) {
                        result = findVariable(code[pcStack[depth] + 1]);
                    }
                    pcStack[depth] = -1;
                    break;
                }
                // Binary operations share the layout [op, destination, left, right], all three
                // being variable ids, and move the counter by 4.
                case 8191: {
                    Value left;
                    // The left operand's type decides the operation: type 1 adds ints, type 7
                    // joins strings, and for any other type nothing is written though the counter
                    // still advances.
                    if ((left = findVariable(code[pcStack[depth] + 2])).type == 1) {
                        findVariable(code[pcStack[depth] + 1]).setInt(left.getInt() + findVariable(code[pcStack[depth] + 3]).getInt());
                    } else if (left.type == 7) {
                        findVariable(code[pcStack[depth] + 1]).set((Object) (left.getString() + findVariable(code[pcStack[depth] + 3]).getString()));
                    }
                    pcStack[depth] += 4;
                    break;
                }
                case 12287: {
                    // Integer subtraction; the destination gets left minus right, and Java int
                    // arithmetic wraps on overflow.
                    findVariable(code[pcStack[depth] + 1]).setInt(findVariable(code[pcStack[depth] + 2]).getInt() - findVariable(code[pcStack[depth] + 3]).getInt());
                    pcStack[depth] += 4;
                    break;
                }
                case 16383: {
                    // Integer multiplication with the usual Java wraparound on overflow.
                    findVariable(code[pcStack[depth] + 1]).setInt(findVariable(code[pcStack[depth] + 2]).getInt() * findVariable(code[pcStack[depth] + 3]).getInt());
                    pcStack[depth] += 4;
                    break;
                }
                case 20479: {
                    // Java int division truncates toward zero, so 7 / -2 stores -3, and a zero
                    // divisor throws ArithmeticException out of executeBlock.
                    findVariable(code[pcStack[depth] + 1]).setInt(findVariable(code[pcStack[depth] + 2]).getInt() / findVariable(code[pcStack[depth] + 3]).getInt());
                    pcStack[depth] += 4;
                    break;
                }
                case 24575: {
                    // Java && short-circuits: when the left boolean is false the right operand is
                    // never looked up.
                    findVariable(code[pcStack[depth] + 1]).set(findVariable(code[pcStack[depth] + 2]).getBool() && findVariable(code[pcStack[depth] + 3]).getBool());
                    pcStack[depth] += 4;
                    break;
                }
                case 28671: {
                    // Java || short-circuits: when the left boolean is true the right operand is
                    // never looked up.
                    findVariable(code[pcStack[depth] + 1]).set(findVariable(code[pcStack[depth] + 2]).getBool() || findVariable(code[pcStack[depth] + 3]).getBool());
                    pcStack[depth] += 4;
                    break;
                }
                case 32767: {
                    // Boolean exclusive or; both operands are always read, and the result is true
                    // only when exactly one is true.
                    findVariable(code[pcStack[depth] + 1]).set(findVariable(code[pcStack[depth] + 2]).getBool() ^ findVariable(code[pcStack[depth] + 3]).getBool());
                    pcStack[depth] += 4;
                    break;
                }
                case 36863: {
                    // Stores the result of equalsValue on the two operands, whatever their types.
                    findVariable(code[pcStack[depth] + 1]).set(findVariable(code[pcStack[depth] + 2]).equalsValue(findVariable(code[pcStack[depth] + 3])));
                    pcStack[depth] += 4;
                    break;
                }
                case 40959: {
                    // Same comparison as the equality opcode, with the stored boolean inverted.
                    findVariable(code[pcStack[depth] + 1]).set(!findVariable(code[pcStack[depth] + 2]).equalsValue(findVariable(code[pcStack[depth] + 3])));
                    pcStack[depth] += 4;
                    break;
                }
                case 45055: {
                    // Ordering opcodes compare the int contents of both operands and store a
                    // boolean in the destination.
                    findVariable(code[pcStack[depth] + 1]).set(findVariable(code[pcStack[depth] + 2]).getInt() < findVariable(code[pcStack[depth] + 3]).getInt());
                    pcStack[depth] += 4;
                    break;
                }
                case 49151: {
                    findVariable(code[pcStack[depth] + 1]).set(findVariable(code[pcStack[depth] + 2]).getInt() > findVariable(code[pcStack[depth] + 3]).getInt());
                    pcStack[depth] += 4;
                    break;
                }
                case 53247: {
                    findVariable(code[pcStack[depth] + 1]).set(findVariable(code[pcStack[depth] + 2]).getInt() <= findVariable(code[pcStack[depth] + 3]).getInt());
                    pcStack[depth] += 4;
                    break;
                }
                case 57343: {
                    findVariable(code[pcStack[depth] + 1]).set(findVariable(code[pcStack[depth] + 2]).getInt() >= findVariable(code[pcStack[depth] + 3]).getInt());
                    pcStack[depth] += 4;
                    break;
                }
                case 61439: {
                    // Unary operations use [op, destination, source] and move the counter by 3.
                    // Negating Integer.MIN_VALUE yields Integer.MIN_VALUE again because of int
                    // overflow.
                    findVariable(code[pcStack[depth] + 1]).setInt(-findVariable(code[pcStack[depth] + 2]).getInt());
                    pcStack[depth] += 3;
                    break;
                }
                case 65535: {
                    // Copies only the int content through setInt, unlike the assign opcode which
                    // passes the whole source Value.
                    findVariable(code[pcStack[depth] + 1]).setInt(findVariable(code[pcStack[depth] + 2]).getInt());
                    pcStack[depth] += 3;
                    break;
                }
                case 65536: {
                    // Stores the inverse of the source's boolean.
                    findVariable(code[pcStack[depth] + 1]).set(!findVariable(code[pcStack[depth] + 2]).getBool());
                    pcStack[depth] += 3;
                    break;
                }
                case 65537: {
                    // Hands the whole source Value to assign, so non-int types such as units or
                    // tiles can be copied.
                    findVariable(code[pcStack[depth] + 1]).assign(findVariable(code[pcStack[depth] + 2]));
                    pcStack[depth] += 3;
                    break;
                }
                // Compound operations use [op, target, source]: the target is both read and
                // written, and the counter moves by 3.
                case 65538: {
                    Value target;
                    // Type 1 adds ints and type 7 appends text; a target of any other type is left
                    // unchanged.
                    switch ((target = findVariable(code[pcStack[depth] + 1])).type) {
                        case 1: {
                            target.setInt(target.getInt() + findVariable(code[pcStack[depth] + 2]).getInt());
                            break;
                        }
                        case 7: {
                            target.set((Object) (target.getString() + findVariable(code[pcStack[depth] + 2]).getString()));
                            break;
                        }
                    }
                    pcStack[depth] += 3;
                    break;
                }
                case 65539: {
                    Value target = findVariable(code[pcStack[depth] + 1]);
                    // Subtracts the source's int from the target in place.
                    target.setInt(target.getInt() - findVariable(code[pcStack[depth] + 2]).getInt());
                    pcStack[depth] += 3;
                    break;
                }
                case 65540: {
                    Value target = findVariable(code[pcStack[depth] + 1]);
                    // Multiplies the target's int in place, wrapping on overflow.
                    target.setInt(target.getInt() * findVariable(code[pcStack[depth] + 2]).getInt());
                    pcStack[depth] += 3;
                    break;
                }
                case 65541: {
                    Value target = findVariable(code[pcStack[depth] + 1]);
                    // Divides in place with truncation toward zero; a zero source throws
                    // ArithmeticException.
                    target.setInt(target.getInt() / findVariable(code[pcStack[depth] + 2]).getInt());
                    pcStack[depth] += 3;
                    break;
                }
                // Here code[pc + 2] is a literal, not a variable id; an int target takes it
                // directly, a boolean target becomes true only when the literal is exactly 1 (2
                // gives false), and other types are left unchanged.
                case 65542: {
                    Value target;
                    switch ((target = findVariable(code[pcStack[depth] + 1])).type) {
                        case 1: {
                            target.setInt(code[pcStack[depth] + 2]);
                            break;
                        }
                        case 4: {
                            target.set(code[pcStack[depth] + 2] == 1);
                            break;
                        }
                    }
                    pcStack[depth] += 3;
                    break;
                }
                case 65543: {
                    // Declares an int local: sendCommand pushes a type-1 entry with id code[pc +
                    // 1] and int 0 into the current frame. Running it again, as in a loop, pushes
                    // another entry that shadows the earlier one until the frame ends.
                    sendCommand((byte) 1, code[pcStack[depth] + 1], (Object) null);
                    pcStack[depth] += 2;
                    break;
                }
                case 65544: {
                    // Declares a type-4 (boolean) local with the given id in the current frame.
                    sendCommand((byte) 4, code[pcStack[depth] + 1], (Object) null);
                    pcStack[depth] += 2;
                    break;
                }
                case 65545: {
                    // Declares a type-3 local, the type the constructor builds with Value.ofTile.
                    sendCommand((byte) 3, code[pcStack[depth] + 1], (Object) null);
                    pcStack[depth] += 2;
                    break;
                }
                case 65546: {
                    // Declares a type-2 local, the type the constructor builds with
                    // Value.ofBuilding.
                    sendCommand((byte) 2, code[pcStack[depth] + 1], (Object) null);
                    pcStack[depth] += 2;
                    break;
                }
                case 65547: {
                    // Declares a type-5 local, the type the constructor builds with Value.ofUnit.
                    sendCommand((byte) 5, code[pcStack[depth] + 1], (Object) null);
                    pcStack[depth] += 2;
                    break;
                }
                case 65548: {
                    // Declares a type-6 local, the type the constructor builds with Value.ofMap.
                    sendCommand((byte) 6, code[pcStack[depth] + 1], (Object) null);
                    pcStack[depth] += 2;
                    break;
                }
                case 65549: {
                    // call another block, or a built-in command when no block has that id
                    int bs;
                    // A block id match wins over the built-in table, so a block whose id equals a
                    // built-in opcode number takes its place.
                    if ((bs = indexOfBlock(code[pcStack[depth] + 1])) != -1) {
                        // Layout [65549, block id, argument ids...]; the argument count comes from
                        // the callee's header at code[paramBase + 2], not from the instruction
                        // itself.
                        Stack subStack = blocks[bs >>> 1];
                        int paramBase = blockIds[bs + 1];
                        // The first call builds the callee's parameter Values with copyAs under
                        // the callee's parameter ids; later calls copy into those same Values with
                        // copyInto, so the stack in blocks keeps a fixed set of objects.
                        if (subStack.isEmpty()) {
                            for (int i = 0; i < code[paramBase + 2]; i++) {
                                subStack.add(findVariable(code[pcStack[depth] + 2 + i]).copyAs(code[paramBase + 4 + (i << 1)]));
                            }
                        } else {
                            for (int i = 0; i < code[paramBase + 2]; i++) {
                                findVariable(code[pcStack[depth] + 2 + i]).copyInto(code[paramBase + 4 + (i << 1)], (Value) subStack.get(i));
                            }
                        }
                        // The callee uses pcStack[depth + 1], so this level's counter still points
                        // at the call when it returns.
                        executeBlock(paramBase, subStack);
                        // Only now does the counter pass the call: with 2 arguments it moves by 2
                        // + 2 = 4.
                        pcStack[depth] += 2 + code[paramBase + 2];
                    } else {
                        // With no matching block, code[pc + 1] is read as a built-in opcode, and
                        // executeSpecial advances the counter past that built-in's operands.
                        executeSpecial();
                    }
                    break;
                }
                case 65550: {
                    // same as above, but stores the result
                    Value target = findVariable(code[pcStack[depth] + 1]);
                    int bs;
                    if ((bs = indexOfBlock(code[pcStack[depth] + 2])) != -1) {
                        Stack subStack = blocks[bs >>> 1];
                        int paramBase = blockIds[bs + 1];
                        if (subStack.isEmpty()) {
                            for (int i = 0; i < code[paramBase + 2]; i++) {
                                // Arguments start one slot later than in the plain call because of
                                // the destination operand.
                                subStack.add(findVariable(code[pcStack[depth] + 3 + i]).copyAs(code[paramBase + 4 + (i << 1)]));
                            }
                        } else {
                            for (int i = 0; i < code[paramBase + 2]; i++) {
                                findVariable(code[pcStack[depth] + 3 + i]).copyInto(code[paramBase + 4 + (i << 1)], (Value) subStack.get(i));
                            }
                        }
                        // The Value returned by the callee is copied into the destination with
                        // assign immediately after the callee's frame has been removed.
                        target.assign((Value) executeBlock(paramBase, subStack));
                        // With 2 arguments the counter moves by 3 + 2 = 5.
                        pcStack[depth] += 3 + code[paramBase + 2];
                    } else {
                        // No block matched, so code[pc + 2] is a built-in function number and
                        // evalFunction writes its result into target.
                        evalFunction(target);
                    }
                    break;
                }
                case 65551: {
                    // Unconditional jump to an absolute index in code; the operand is the new
                    // counter, not an offset from the current one.
                    pcStack[depth] = code[pcStack[depth] + 1];
                    break;
                }
                case 65552: {
                    // Conditional jump [op, condition id, target]: it jumps when the condition is
                    // false and otherwise falls through by 3, the shape of an if or loop test.
                    if (!findVariable(code[pcStack[depth] + 1]).getBool()) {
                        pcStack[depth] = code[pcStack[depth] + 2];
                    } else {
                        pcStack[depth] += 3;
                    }
                    break;
                }
                case 65553: {
                    // Declares a type-7 (string) local whose object starts as an empty string, so
                    // later appends build on empty text.
                    sendCommand((byte) 7, code[pcStack[depth] + 1], "");
                    pcStack[depth] += 2;
                    break;
                }
                case 65554: {
                    // Declares a type-8 local, the type the constructor builds with
                    // Value.ofTurret.
                    sendCommand((byte) 8, code[pcStack[depth] + 1], (Object) null);
                    pcStack[depth] += 2;
                    break;
                }
                case 65555: {
                    // Declares a type-9 local, the type the constructor builds with
                    // Value.ofProjectile.
                    sendCommand((byte) 9, code[pcStack[depth] + 1], (Object) null);
                    pcStack[depth] += 2;
                    break;
                }
                case 65556: {
                    // Declares a type-10 local, the type the constructor builds with
                    // Value.ofActor.
                    sendCommand((byte) 10, code[pcStack[depth] + 1], (Object) null);
                    pcStack[depth] += 2;
                    break;
                }
                case 65557: {
                    // Declares a type-11 local, the type the constructor builds with
                    // Value.ofVector.
                    sendCommand((byte) 11, code[pcStack[depth] + 1], (Object) null);
                    pcStack[depth] += 2;
                    break;
                }
                default: break;
            }
        }
        // Undoes the two setup steps in reverse: the counter slot is released and the frame,
        // including its marker, leaves the stack, which returns to its size before the call.
        depth--;
        popToMarker();
        // result is null unless a return opcode ran in a block whose header flag is not -1.
        return result;
    }

    /**
     * Built-ins called through opcode 65549 have the layout [65549, opcode, argument ids...].
     * Opcodes are grouped into range switches; in the first range, cases that end with break share
     * the +3 step at the end, while the others advance the counter themselves and return.
     */
    private void executeSpecial() {
        int opcode;
        if ((opcode = code[pcStack[depth] + 1]) < 67) {
            switch (opcode) {
                // Enables or disables the actor according to the boolean operand; [65549, 32,
                // actor, flag] is 4 ints long.
                case 32: {
                    Actor pl = findVariable(code[pcStack[depth] + 2]).getActor();
                    if (findVariable(code[pcStack[depth] + 3]).getBool()) {
                        pl.enable();
                    } else {
                        pl.disable();
                    }
                    pcStack[depth] += 4;
                    return;
                }
                case 33: {
                    // Takes no operands, so the counter moves past only the two words of the call.
                    world.endTurn();
                    pcStack[depth] += 2;
                    return;
                }
                case 34: {
                    // Tile coordinates become points at the centre of a 40-unit cell: tile (3, 5)
                    // focuses at (3 * 40 + 20, 5 * 40 + 20) = (140, 220).
                    findVariable(code[pcStack[depth] + 2]).getActor().focusAt(findVariable(code[pcStack[depth] + 3]).getInt() * 40 + 20, findVariable(code[pcStack[depth] + 4]).getInt() * 40 + 20);
                    pcStack[depth] += 5;
                    return;
                }
                case 35: {
                    Actor pl = findVariable(code[pcStack[depth] + 2]).getActor();
                    if (findVariable(code[pcStack[depth] + 3]).getBool()) {
                        // Shows the actor when the boolean is true, hides it otherwise.
                        pl.show();
                    } else {
                        pl.hide();
                    }
                    pcStack[depth] += 4;
                    return;
                }
                // The unit is cast to Commander, so any other unit class throws ClassCastException
                // here.
                case 36: {
                    ((Commander) findVariable(code[pcStack[depth] + 2]).getUnit()).canAct = findVariable(code[pcStack[depth] + 3]).getBool();
                    pcStack[depth] += 4;
                    return;
                }
                case 37: {
                    Actor pl = findVariable(code[pcStack[depth] + 2]).getActor();
                    if (findVariable(code[pcStack[depth] + 3]).getBool()) {
                        // Reveals or conceals the actor, then refreshAll updates the map so the
                        // change is visible.
                        pl.reveal();
                    } else {
                        pl.conceal();
                    }
                    this.world.refreshAll();
                    pcStack[depth] += 4;
                    return;
                }
                case 38: {
                    // Ends with break, so the shared +3 step after the switch moves past [65549,
                    // 38, building].
                    findVariable(code[pcStack[depth] + 2]).getBuilding().neutralize();
                    this.world.refreshAll();
                    break;
                }
                case 39: {
                    Actor pl = findVariable(code[pcStack[depth] + 2]).getActor();
                    if (findVariable(code[pcStack[depth] + 3]).getBool()) {
                        // Locks or unlocks the actor and refreshes the whole map afterwards.
                        pl.lock();
                    } else {
                        pl.unlock();
                    }
                    this.world.refreshAll();
                    pcStack[depth] += 4;
                    return;
                }
                case 40: {
                    Building bu = findVariable(code[pcStack[depth] + 2]).getBuilding();
                    int cv;
                    // -1 resets capture progress and clears the owner through setOwner; any other
                    // value writes the owner field directly from ownerForIndex without calling
                    // setOwner.
                    if ((cv = findVariable(code[pcStack[depth] + 3]).getInt()) == -1) {
                        bu.captureProgress = 0;
                        bu.setOwner(this.world, (Actor) null);
                    } else {
                        bu.owner = bu.ownerForIndex(cv);
                    }
                    this.world.refreshAll();
                    pcStack[depth] += 4;
                    return;
                }
                case 41: {
                    // Switches auto play on; opcode 42 switches it off, both without operands.
                    BattleScreen.setAutoPlay(true);
                    pcStack[depth] += 2;
                    return;
                }
                case 42: {
                    BattleScreen.setAutoPlay(false);
                    pcStack[depth] += 2;
                    return;
                }
                case 44: {
                    Tile gt = findVariable(code[pcStack[depth] + 2]).getTile();
                    int sw = findVariable(code[pcStack[depth] + 3]).getInt();
                    int state = findVariable(code[pcStack[depth] + 4]).getInt();
                    // The second operand selects the layer: 0 floor, 1 object, 2 top; any other
                    // value changes nothing but the counter still moves by 5.
                    if (sw == 0) {
                        this.world.setFloorTile(gt.tileX, gt.tileY, state);
                    }
                    if (sw == 1) {
                        this.world.setObjectTile(gt.tileX, gt.tileY, state);
                    }
                    if (sw == 2) {
                        this.world.setTopTile(gt.tileX, gt.tileY, state);
                    }
                    pcStack[depth] += 5;
                    return;
                }
                case 46: {
                    ((Commander) findVariable(code[pcStack[depth] + 2]).getUnit()).resetOrders();
                    break;
                }
                case 48: {
                    // Drops the unit's planned path; the shared +3 step after the switch advances
                    // the counter.
                    findVariable(code[pcStack[depth] + 2]).getUnit().pathPlan = null;
                    break;
                }
                case 55: {
                    // centre the view on the tile, directly or through a scroll
                    Tile gt = findVariable(code[pcStack[depth] + 2]).getTile();
                    // Before the first frame is drawn (activeBuffer -1) the camera jumps at once;
                    // otherwise it sets a remaining scroll distance that the map works through later. Both put the tile centre
                    // in the middle of the view.
                    if (this.world.activeBuffer == -1) {
                        this.world.offsetX = -BattleMap.toScreenX(gt.tileX * 40 + 20, gt.tileY * 40 + 20) + this.world.screenWidth / 2;
                        this.world.offsetY = -BattleMap.toScreenY(gt.tileX * 40 + 20, gt.tileY * 40 + 20) + this.world.screenHeight / 2;
                    } else {
                        // Scroll distance is the target offset minus the current one: a target of
                        // 100 with offsetX 60 gives scrollDeltaX 40.
                        this.world.scrollDeltaX = -BattleMap.toScreenX(gt.tileX * 40 + 20, gt.tileY * 40 + 20) + this.world.screenWidth / 2 - this.world.offsetX;
                        this.world.scrollDeltaY = -BattleMap.toScreenY(gt.tileX * 40 + 20, gt.tileY * 40 + 20) + this.world.screenHeight / 2 - this.world.offsetY;
                    }
                    pcStack[depth] += 3;
                    return;
                }
                case 58: {
                    int cvd = findVariable(code[pcStack[depth] + 2]).getInt();
                    // Loads only when the slot is empty, so repeating the call costs nothing;
                    // index 3 loads resource 570 (3 + 567).
                    if (this.world.tileImages[cvd] == null) {
                        this.world.tileImages[cvd] = ResourceLoader.loadImage(cvd + 567);
                        // The faded copy at level 50 is made for every index except 1, and only
                        // once tutorialDone is set.
                        if (cvd != 1 && GameSettings.tutorialDone) {
                            this.world.dimTileImages[cvd] = Midlet.fadeImage(this.world.tileImages[cvd], 50, false);
                        }
                    }
                    break;
                }
                default:
                    return;
            }
            // Shared step for the cases that end with break: the call words plus one operand make
            // 3 ints.
            pcStack[depth] += 3;
        } else if (opcode < 101) {
            switch (opcode) {
                // The count is narrowed to a byte, so 300 stores 44 (300 - 256) and values above
                // 127 turn negative.
                case 67: {
                    ((BattleUnit) findVariable(code[pcStack[depth] + 2]).getUnit()).poisonStacks = (byte) findVariable(code[pcStack[depth] + 3]).getInt();
                    pcStack[depth] += 4;
                    break;
                }
                case 68: {
                    ((BattleUnit) findVariable(code[pcStack[depth] + 2]).getUnit()).poisonStacks = 0;
                    pcStack[depth] += 3;
                    break;
                }
                case 69: {
                    int fv = findVariable(code[pcStack[depth] + 2]).getInt();
                    // The counter moves before the inner switch because every branch returns
                    // straight away; values 4 and anything unlisted only advance.
                    pcStack[depth] += 3;
                    switch (fv) {
                        case 1: {
                            this.world.hasFloorIconA = true;
                            return;
                        }
                        case 2: {
                            this.world.hasFloorIconB = true;
                            return;
                        }
                        case 3: {
                            this.world.hasFloorIconC = true;
                            return;
                        }
                        case 5: {
                            this.world.hasTopIconH = true;
                            return;
                        }
                        case 6: {
                            this.world.hasTopIconI = true;
                            return;
                        }
                        // Values 7 and 8 set the same flag; this built-in only ever sets flags to
                        // true and never clears them.
                        case 7:
                        case 8: {
                            this.world.hideTerrain = true;
                            return;
                        }
                        case 9: {
                            this.world.hasIconH = true;
                            this.world.hasSmallIcons = true;
                            this.world.hasIconK = true;
                            return;
                        }
                        case 10: {
                            this.world.hasIconH = true;
                            this.world.hasTopIconC = true;
                            this.world.hasIconL = true;
                            this.world.hasIconP = true;
                            return;
                        }
                        case 11: {
                            this.world.hasShadow = true;
                            this.world.hasTopIconC = true;
                            return;
                        }
                        case 12: {
                            this.world.hasIconI = true;
                            return;
                        }
                        default:
                            return;
                    }
                }
                case 72: {
                    // Four string operands follow the call words, so the counter moves by 6.
                    BattleScreen.showDialog(findVariable(code[pcStack[depth] + 2]).getString(), findVariable(code[pcStack[depth] + 3]).getString(), findVariable(code[pcStack[depth] + 4]).getString(), findVariable(code[pcStack[depth] + 5]).getString());
                    pcStack[depth] += 6;
                    break;
                }
                case 73: {
                    // Clears the screen's messages; no operands.
                    BattleScreen.clearMessages();
                    pcStack[depth] += 2;
                    break;
                }
                case 83: {
                    // Narrowed to a byte, so values outside -128..127 wrap.
                    findVariable(code[pcStack[depth] + 2]).getUnit().attackRange = (byte) findVariable(code[pcStack[depth] + 3]).getInt();
                    pcStack[depth] += 4;
                    break;
                }
                case 84: {
                    // Narrowed to a byte like the attack range above.
                    findVariable(code[pcStack[depth] + 2]).getUnit().defenseBonus = (byte) findVariable(code[pcStack[depth] + 3]).getInt();
                    pcStack[depth] += 4;
                    break;
                }
                case 85: {
                    // Sets one of the map's permission toggles from a boolean operand.
                    this.world.toggles.routable = findVariable(code[pcStack[depth] + 2]).getBool();
                    pcStack[depth] += 3;
                    break;
                }
                case 87: {
                    ((Commander) findVariable(code[pcStack[depth] + 2]).getUnit()).guarding = findVariable(code[pcStack[depth] + 3]).getBool();
                    pcStack[depth] += 4;
                    break;
                }
                case 89: {
                    // Links the first actor to the second; opcode 90 clears the link again.
                    findVariable(code[pcStack[depth] + 2]).getActor().linkTo(findVariable(code[pcStack[depth] + 3]).getActor());
                    pcStack[depth] += 4;
                    break;
                }
                case 90: {
                    findVariable(code[pcStack[depth] + 2]).getActor().link = null;
                    pcStack[depth] += 3;
                    break;
                }
                case 91: {
                    // Sets whether the first actor is allied with the second according to the
                    // boolean operand.
                    findVariable(code[pcStack[depth] + 2]).getActor().setAllied(findVariable(code[pcStack[depth] + 3]).getActor(), findVariable(code[pcStack[depth] + 4]).getBool());
                    pcStack[depth] += 5;
                    break;
                }
                case 93: {
                    this.world.toggles.allowAttack = findVariable(code[pcStack[depth] + 2]).getBool();
                    pcStack[depth] += 3;
                    break;
                }
                case 94: {
                    this.world.toggles.allowEndTurn = findVariable(code[pcStack[depth] + 2]).getBool();
                    pcStack[depth] += 3;
                    break;
                }
                case 95: {
                    this.world.toggles.allowMenu = findVariable(code[pcStack[depth] + 2]).getBool();
                    pcStack[depth] += 3;
                    break;
                }
                case 98: {
                    BattleUnit anyUnit;
                    // Each unit class leaves its own list: commanders leave placedUnits, Unit
                    // instances leave spawnPoints, and anything else leaves buildings, followed in
                    // each case by a call to update.
                    if ((anyUnit = findVariable(code[pcStack[depth] + 2]).getUnit()) instanceof Commander) {
                        this.world.placedUnits.removeElement(anyUnit);
                        ((Commander) anyUnit).update();
                        // If the removed commander was selected, the first remaining commander not
                        // in state 5 or 4 and able to act becomes selected; when none qualifies,
                        // the selection stays null.
                        if (this.world.selectedUnit == anyUnit) {
                            this.world.selectedUnit = null;
                            if (!this.world.placedUnits.isEmpty()) {
                                int n = this.world.placedUnits.size();
                                // The loop stops at the first match because its condition also
                                // requires selectedUnit to still be null.
                                for (int i = 0; i != n && this.world.selectedUnit == null; i++) {
                                    Commander cmd;
                                    if ((cmd = (Commander) this.world.placedUnits.elementAt(i)).state != 5 && cmd.state != 4 && cmd.canAct) {
                                        this.world.selectedUnit = cmd;
                                    }
                                }
                            }
                        }
                    } else if (anyUnit instanceof Unit) {
                        this.world.spawnPoints.removeElement(anyUnit);
                        anyUnit.update();
                    } else {
                        this.world.buildings.removeElement(anyUnit);
                        anyUnit.update();
                    }
                    pcStack[depth] += 3;
                    break;
                }
                default:
                    return;
            }
        } else if (opcode < 147) {
            switch (opcode) {
                case 101: {
                    ((Commander) findVariable(code[pcStack[depth] + 2]).getUnit()).label = findVariable(code[pcStack[depth] + 3]).getString();
                    pcStack[depth] += 4;
                    break;
                }
                case 102: {
                    ((Commander) findVariable(code[pcStack[depth] + 2]).getUnit()).extraData = findVariable(code[pcStack[depth] + 3]).getInt();
                    pcStack[depth] += 4;
                    break;
                }
                case 104: {
                    Vector vq;
                    (vq = findVariable(code[pcStack[depth] + 2]).getVector()).addElement(findVariable(code[pcStack[depth] + 3]).getUnit());
                    vq.addElement(findVariable(code[pcStack[depth] + 4]).getString());
                    pcStack[depth] += 5;
                    break;
                }
                case 105: {
                    // Passes the pair vector and a boolean to the result screen.
                    BattleScreen.showResult(findVariable(code[pcStack[depth] + 2]).getVector(), findVariable(code[pcStack[depth] + 3]).getBool());
                    pcStack[depth] += 4;
                    break;
                }
                case 107: {
                    this.world.toggles.allowSave = findVariable(code[pcStack[depth] + 2]).getBool();
                    pcStack[depth] += 3;
                    break;
                }
                case 110: {
                    ((Commander) findVariable(code[pcStack[depth] + 2]).getUnit()).restore();
                    pcStack[depth] += 3;
                    break;
                }
                case 111: {
                    BattleUnit anyUnit;
                    // The turret goes into a different field by unit class: primaryStats for a
                    // Commander, sprite for a Unit, turret for an Item; other classes keep their
                    // fields.
                    if ((anyUnit = findVariable(code[pcStack[depth] + 2]).getUnit()) instanceof Commander) {
                        ((Commander) anyUnit).primaryStats = findVariable(code[pcStack[depth] + 3]).getTurret();
                    } else if (anyUnit instanceof Unit) {
                        ((Unit) anyUnit).sprite = findVariable(code[pcStack[depth] + 3]).getTurret();
                    } else if (anyUnit instanceof Item) {
                        ((Item) anyUnit).turret = findVariable(code[pcStack[depth] + 3]).getTurret();
                    }
                    pcStack[depth] += 4;
                    break;
                }
                case 112: {
                    ((Commander) findVariable(code[pcStack[depth] + 2]).getUnit()).secondaryStats = findVariable(code[pcStack[depth] + 3]).getTurret();
                    pcStack[depth] += 4;
                    break;
                }
                case 118: {
                    // Selects the unit directly; a unit that is not a Commander throws
                    // ClassCastException.
                    this.world.selectedUnit = (Commander) findVariable(code[pcStack[depth] + 2]).getUnit();
                    pcStack[depth] += 3;
                    break;
                }
                case 122: {
                    // Narrowed to a byte; states 4 and 5 are the ones other code treats as out of
                    // play.
                    findVariable(code[pcStack[depth] + 2]).getUnit().state = (byte) findVariable(code[pcStack[depth] + 3]).getInt();
                    pcStack[depth] += 4;
                    break;
                }
                case 125: {
                    findVariable(code[pcStack[depth] + 2]).getUnit().canAct = findVariable(code[pcStack[depth] + 3]).getBool();
                    pcStack[depth] += 4;
                    break;
                }
                case 126: {
                    this.world.toggles.scrollEnabled = findVariable(code[pcStack[depth] + 2]).getBool();
                    pcStack[depth] += 3;
                    break;
                }
                case 127: {
                    boolean dv = findVariable(code[pcStack[depth] + 3]).getBool();
                    // The selector comes first and the boolean second; selectors 5 and any value
                    // outside 0 to 11 set nothing, though the counter still moves by 4.
                    switch (findVariable(code[pcStack[depth] + 2]).getInt()) {
                        case 0: {
                            this.world.toggles.allowRotate = dv;
                            break;
                        }
                        case 1: {
                            this.world.toggles.allowMapView = dv;
                            break;
                        }
                        case 2: {
                            this.world.toggles.allowFaceCenter = dv;
                            break;
                        }
                        case 3: {
                            this.world.toggles.allowStance = dv;
                            break;
                        }
                        case 4: {
                            this.world.toggles.allowSecondary = dv;
                            break;
                        }
                        case 6: {
                            this.world.toggles.allowReload = dv;
                            break;
                        }
                        case 7: {
                            this.world.toggles.allowReveal = dv;
                            break;
                        }
                        case 8: {
                            this.world.toggles.allowAttackMode = dv;
                            break;
                        }
                        case 9: {
                            this.world.toggles.allowBarrage = dv;
                            break;
                        }
                        case 10: {
                            this.world.toggles.allowNextUnit = dv;
                            break;
                        }
                        case 11: {
                            this.world.toggles.allowCycleTarget = dv;
                            break;
                        }
                    }
                    pcStack[depth] += 4;
                    break;
                }
                case 128: {
                    // Prints the int operand as text to the console.
                    Console.instance.print("" + findVariable(code[pcStack[depth] + 2]).getInt());
                    pcStack[depth] += 3;
                    break;
                }
                case 132: {
                    int cr = findVariable(code[pcStack[depth] + 2]).getInt();
                    int start = findVariable(code[pcStack[depth] + 3]).getInt();
                    int range = findVariable(code[pcStack[depth] + 4]).getInt();
                    Actor ai = findVariable(code[pcStack[depth] + 5]).getActor();
                    BattleUnit source = findVariable(code[pcStack[depth] + 6]).getUnit();
                    // Operand order is cr, start, range, actor, source unit; the extra argument is
                    // always 0 here.
                    this.world.applyDamage(cr, start, range, ai, (byte) 0, source);
                    pcStack[depth] += 7;
                    break;
                }
                case 133: {
                    // Stores the int operand in the map's retryThreshold.
                    this.world.retryThreshold = findVariable(code[pcStack[depth] + 2]).getInt();
                    pcStack[depth] += 3;
                    break;
                }
                default:
                    return;
            }
        } else if (opcode < 289) {
            switch (opcode) {
                case 147: {
                    // Narrowed to a short, so 70000 stores 4464 (70000 - 65536).
                    findVariable(code[pcStack[depth] + 2]).getUnit().maxMovePoints = (short) findVariable(code[pcStack[depth] + 3]).getInt();
                    pcStack[depth] += 4;
                    break;
                }
                case 148: {
                    // Hit points are narrowed to a short the same way.
                    findVariable(code[pcStack[depth] + 2]).getUnit().hitPoints = (short) findVariable(code[pcStack[depth] + 3]).getInt();
                    pcStack[depth] += 4;
                    break;
                }
                case 150: {
                    // Sets the screen's gold; evalFunction 149 reads it back.
                    BattleScreen.instance.gold = findVariable(code[pcStack[depth] + 2]).getInt();
                    pcStack[depth] += 3;
                    break;
                }
                case 151: {
                    int bx = findVariable(code[pcStack[depth] + 2]).getInt();
                    int by = findVariable(code[pcStack[depth] + 3]).getInt();
                    // Indexes the tile grid directly, so coordinates outside it throw
                    // ArrayIndexOutOfBoundsException.
                    Tile gt2 = this.world.tiles[bx][by];
                    // animatedTiles alternates a Tile with a one-byte array holding a random value
                    // from Midlet.randomInt(0, 2). Readers must take elements two at a time.
                    byte[] abs = {(byte) Midlet.randomInt(0, 2)};
                    this.world.animatedTiles.addElement(gt2);
                    this.world.animatedTiles.addElement(abs);
                    pcStack[depth] += 4;
                    break;
                }
                case 152: {
                    // Empties the list, removing both the tiles and their paired byte arrays
                    // together.
                    this.world.animatedTiles.removeAllElements();
                    pcStack[depth] += 2;
                    break;
                }
                case 153: {
                    BattleScreen.instance.title = findVariable(code[pcStack[depth] + 2]).getString();
                    pcStack[depth] += 3;
                    break;
                }
                case 154: {
                    // Sets the unit's done flag from the boolean operand.
                    findVariable(code[pcStack[depth] + 2]).getUnit().isDone = findVariable(code[pcStack[depth] + 3]).getBool();
                    pcStack[depth] += 4;
                    break;
                }
                case 156: {
                    this.world.toggles.allowSkip = findVariable(code[pcStack[depth] + 2]).getBool();
                    pcStack[depth] += 3;
                    break;
                }
                case 257: {
                    int bx = findVariable(code[pcStack[depth] + 2]).getInt();
                    int by = findVariable(code[pcStack[depth] + 3]).getInt();
                    Tile gt2;
                    (gt2 = this.world.tiles[bx][by]).setVisible();
                    if (gt2.wall != null) {
                        gt2.wall.neutralize();
                    }
                    this.world.markDirty(bx, by);
                    pcStack[depth] += 4;
                    break;
                }
                case 278: {
                    // Level is narrowed to a byte before being stored.
                    findVariable(code[pcStack[depth] + 2]).getUnit().level = (byte) findVariable(code[pcStack[depth] + 3]).getInt();
                    pcStack[depth] += 4;
                    break;
                }
                case 280: {
                    ((Commander) findVariable(code[pcStack[depth] + 2]).getUnit()).canCapture = findVariable(code[pcStack[depth] + 3]).getBool();
                    pcStack[depth] += 4;
                    break;
                }
                case 281: {
                    ((Commander) findVariable(code[pcStack[depth] + 2]).getUnit()).canRetreat = findVariable(code[pcStack[depth] + 3]).getBool();
                    pcStack[depth] += 4;
                    break;
                }
                case 282: {
                    ((Item) findVariable(code[pcStack[depth] + 2]).getUnit()).revealed = findVariable(code[pcStack[depth] + 3]).getBool();
                    pcStack[depth] += 4;
                    break;
                }
                case 283: {
                    // Starts the screen transition; no operands.
                    BattleScreen.instance.startTransition();
                    pcStack[depth] += 2;
                    break;
                }
                case 286: {
                    // Writes the same attackRange field as opcode 83.
                    findVariable(code[pcStack[depth] + 2]).getUnit().attackRange = (byte) findVariable(code[pcStack[depth] + 3]).getInt();
                    pcStack[depth] += 4;
                    break;
                }
                case 287: {
                    // Armor is narrowed to a byte; evalFunction 285 reads it back.
                    findVariable(code[pcStack[depth] + 2]).getUnit().armor = (byte) findVariable(code[pcStack[depth] + 3]).getInt();
                    pcStack[depth] += 4;
                    break;
                }
                default:
                    return;
            }
        } else if (opcode <= 290) {
            switch (opcode) {
                case 289: {
                    // Shows or hides the screen's buttons; opcode 290 does the same for the board.
                    BattleScreen.instance.showButtons = findVariable(code[pcStack[depth] + 2]).getBool();
                    pcStack[depth] += 3;
                    break;
                }
                case 290: {
                    BattleScreen.instance.showBoard = findVariable(code[pcStack[depth] + 2]).getBool();
                    pcStack[depth] += 3;
                    break;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Built-in functions use [65550, destination, function number, argument ids...], so arguments
     * start at pc + 3 and a function with k arguments moves the counter by 3 + k. The result is
     * written into out, the destination Value resolved by the caller.
     */
    private void evalFunction(Value out) {
        int fnCode;
        if ((fnCode = code[pcStack[depth] + 2]) < 65) {
            switch (fnCode) {
                case 43: {
                    int tx = findVariable(code[pcStack[depth] + 3]).getInt();
                    int ty = findVariable(code[pcStack[depth] + 4]).getInt();
                    // Returns the Tile at the given grid coordinates; coordinates outside the grid
                    // throw ArrayIndexOutOfBoundsException.
                    out.set(this.world.tiles[tx][ty]);
                    pcStack[depth] += 5;
                    break;
                }
                case 45: {
                    Tile gt = findVariable(code[pcStack[depth] + 3]).getTile();
                    // True only when the tile has a wall and that wall has an owner; && keeps a
                    // missing wall from being dereferenced.
                    out.set(gt.wall != null && gt.wall.owner != null);
                    pcStack[depth] += 4;
                    break;
                }
                case 47: {
                    // Returns the tile's wall, which can be null; function 137 does the same.
                    out.set(findVariable(code[pcStack[depth] + 3]).getTile().wall);
                    pcStack[depth] += 4;
                    break;
                }
                case 49: {
                    int x = findVariable(code[pcStack[depth] + 3]).getInt();
                    int y = findVariable(code[pcStack[depth] + 4]).getInt();
                    int col = findVariable(code[pcStack[depth] + 5]).getInt();
                    int row = findVariable(code[pcStack[depth] + 6]).getInt();
                    int cps = findVariable(code[pcStack[depth] + 7]).getInt();
                    int speed = findVariable(code[pcStack[depth] + 8]).getInt();
                    int hp = findVariable(code[pcStack[depth] + 9]).getInt();
                    int abl = findVariable(code[pcStack[depth] + 10]).getInt();
                    int mk = findVariable(code[pcStack[depth] + 11]).getInt();
                    int mk2 = findVariable(code[pcStack[depth] + 12]).getInt();
                    Commander c2 = new Commander();
                    // Arguments go in the order x, y, col, row, cps, speed, hp, abl, mk, mk2. Here
                    // x feeds hitPoints, y feeds movesPerTurn, and hp feeds setLevel.
                    c2.hitPoints = (short) x;
                    c2.movesPerTurn = (short) y;
                    c2.powerLevel = (byte) col;
                    c2.speedLevel = (byte) row;
                    c2.skillLevel = (byte) cps;
                    c2.reserve = speed;
                    c2.setLevel(hp);
                    // Equipment is picked at random from groups Midlet.randomInt(6, 9), independently
                    // of the script.
                    int eq = Midlet.randomInt(6, 9);
                    c2.extraData = Equipment.codeForGroup((byte) eq);
                    c2.label = Equipment.describe((byte) eq);
                    // Slot 0 always gets a marker, '*' when the operand is 0; slots 1 and 2 are
                    // filled only for non-zero operands.
                    if (abl != 0) {
                        c2.unitSlots[0] = BattleScreen.createMarker((char) abl);
                    } else {
                        c2.unitSlots[0] = BattleScreen.createMarker('*');
                    }
                    if (mk != 0) {
                        c2.unitSlots[1] = BattleScreen.createMarker((char) mk);
                    }
                    if (mk2 != 0) {
                        c2.unitSlots[2] = BattleScreen.createMarker((char) mk2);
                    }
                    out.set(c2);
                    // Three words of call plus ten arguments gives a step of 13.
                    pcStack[depth] += 13;
                    break;
                }
                case 50: {
                    // Functions 50, 51 and 52 return the constants 54, 55 and 56 without reading
                    // operands.
                    out.setInt(54);
                    pcStack[depth] += 3;
                    break;
                }
                case 51: {
                    out.setInt(55);
                    pcStack[depth] += 3;
                    break;
                }
                case 52: {
                    out.setInt(56);
                    pcStack[depth] += 3;
                    break;
                }
                case 54: {
                    int bx = findVariable(code[pcStack[depth] + 3]).getInt();
                    int by = findVariable(code[pcStack[depth] + 4]).getInt();
                    Commander cmd = (Commander) findVariable(code[pcStack[depth] + 5]).getUnit();
                    byte team = (byte) findVariable(code[pcStack[depth] + 6]).getInt();
                    Tile gt;
                    // Placement happens only when canPlace with all four flags false accepts the
                    // tile; the boolean result tells the script whether it did.
                    if ((gt = this.world.tiles[bx][by]).canPlace(false, false, false, false)) {
                        out.set(true);
                        cmd.setup(gt.tileX, gt.tileY, team, this.world);
                        this.world.placedUnits.addElement(cmd);
                        // A newly placed commander becomes selected only if nothing is selected
                        // yet and it can act.
                        if (this.world.selectedUnit == null && cmd.canAct) {
                            this.world.selectedUnit = cmd;
                        }
                    } else {
                        out.set(false);
                    }
                    pcStack[depth] += 7;
                    break;
                }
                case 56: {
                    Item it4;
                    (it4 = new Item((byte) 4, this.world)).setLevel(BattleScreen.instance.difficulty - 1);
                    out.set(it4);
                    pcStack[depth] += 3;
                    break;
                }
                case 57: {
                    int bx = findVariable(code[pcStack[depth] + 3]).getInt();
                    int by = findVariable(code[pcStack[depth] + 4]).getInt();
                    Item it = (Item) findVariable(code[pcStack[depth] + 5]).getUnit();
                    byte team = (byte) findVariable(code[pcStack[depth] + 6]).getInt();
                    Tile gt;
                    if ((gt = this.world.tiles[bx][by]).canPlace(false, false, false, false)) {
                        out.set(true);
                        it.setup(gt.tileX, gt.tileY, team, this.world);
                        // Placed items join the buildings list, the same list that the removal
                        // built-in uses for non-unit objects.
                        this.world.buildings.addElement(it);
                    } else {
                        out.set(false);
                    }
                    pcStack[depth] += 7;
                    break;
                }
                case 59: {
                    // Functions 59, 60, 61, 63, 64, 65 and 66 return fixed ints with no operands.
                    out.setInt(1);
                    pcStack[depth] += 3;
                    break;
                }
                case 60: {
                    out.setInt(2);
                    pcStack[depth] += 3;
                    break;
                }
                case 61: {
                    out.setInt(3);
                    pcStack[depth] += 3;
                    break;
                }
                case 63: {
                    out.setInt(7);
                    pcStack[depth] += 3;
                    break;
                }
                case 64: {
                    out.setInt(8);
                    pcStack[depth] += 3;
                    break;
                }
                default:
                    return;
            }
        } else if (fnCode < 96) {
            switch (fnCode) {
                case 65: {
                    out.setInt(5);
                    pcStack[depth] += 3;
                    break;
                }
                case 66: {
                    out.setInt(6);
                    pcStack[depth] += 3;
                    break;
                }
                case 70: {
                    // Bounds are passed straight to Midlet.randomInt from two variables.
                    out.setInt(Midlet.randomInt(findVariable(code[pcStack[depth] + 3]).getInt(), findVariable(code[pcStack[depth] + 4]).getInt()));
                    pcStack[depth] += 5;
                    break;
                }
                case 71: {
                    int ev = findVariable(code[pcStack[depth] + 3]).getInt();
                    // Returns the element at the given index of the screen's effect images.
                    out.set(BattleScreen.instance.effectImages.elementAt(ev));
                    pcStack[depth] += 4;
                    break;
                }
                case 74: {
                    // Returns an empty string, giving string variables a value to build on.
                    out.set((Object) "");
                    pcStack[depth] += 3;
                    break;
                }
                case 75: {
                    // True when the unit currently has a planned path.
                    out.set(findVariable(code[pcStack[depth] + 3]).getUnit().pathPlan != null);
                    pcStack[depth] += 4;
                    break;
                }
                case 76: {
                    // Reads the attack range, the same field that opcodes 83 and 286 set.
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getUnit().attackRange);
                    pcStack[depth] += 4;
                    break;
                }
                case 77: {
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getUnit().defenseBonus);
                    pcStack[depth] += 4;
                    break;
                }
                case 78: {
                    // Functions 78 to 81 create a new Unit of kind 1 to 4 that is not yet on the
                    // map; function 82 places it.
                    out.set(new Unit((byte) 1, this.world));
                    pcStack[depth] += 3;
                    break;
                }
                case 79: {
                    out.set(new Unit((byte) 2, this.world));
                    pcStack[depth] += 3;
                    break;
                }
                case 80: {
                    out.set(new Unit((byte) 3, this.world));
                    pcStack[depth] += 3;
                    break;
                }
                case 81: {
                    out.set(new Unit((byte) 4, this.world));
                    pcStack[depth] += 3;
                    break;
                }
                case 82: {
                    int bx = findVariable(code[pcStack[depth] + 3]).getInt();
                    int by = findVariable(code[pcStack[depth] + 4]).getInt();
                    Unit u = (Unit) findVariable(code[pcStack[depth] + 5]).getUnit();
                    byte dir = (byte) findVariable(code[pcStack[depth] + 6]).getInt();
                    Tile gt;
                    // On success the unit is placed with the given direction and joins
                    // spawnPoints; otherwise false is returned and nothing changes.
                    if ((gt = this.world.tiles[bx][by]).canPlace(false, false, false, false)) {
                        out.set(true);
                        u.place(gt.tileX, gt.tileY, dir, this.world);
                        this.world.spawnPoints.addElement(u);
                    } else {
                        out.set(false);
                    }
                    pcStack[depth] += 7;
                    break;
                }
                case 86: {
                    BattleUnit bu = findVariable(code[pcStack[depth] + 3]).getUnit();
                    int px = findVariable(code[pcStack[depth] + 4]).getInt();
                    int py = findVariable(code[pcStack[depth] + 5]).getInt();
                    PathNode path;
                    // Commanders use findPath; other units use findPathWithFlags whose last flag
                    // is true when the unit cannot act.
                    if (bu instanceof Commander) {
                        path = PathNode.findPath(bu.tileX, bu.tileY, px, py, false);
                    } else {
                        path = PathNode.findPathWithFlags(bu.tileX, bu.tileY, px, py, false, false, false, false, !bu.canAct);
                    }
                    // A failed search leaves the old plan in place; success stores the path and,
                    // for a commander, its goal tile and command mode 0.
                    if (path != null) {
                        out.set(true);
                        bu.pathPlan = path;
                        if (bu instanceof Commander) {
                            ((Commander) bu).goalX = px;
                            ((Commander) bu).goalY = py;
                            ((Commander) bu).commandMode = 0;
                        }
                    } else {
                        out.set(false);
                    }
                    pcStack[depth] += 6;
                    break;
                }
                case 88: {
                    // Returns the map itself as a value.
                    out.set(this.world);
                    pcStack[depth] += 3;
                    break;
                }
                case 92: {
                    // Copies an actor reference into the destination.
                    out.set(findVariable(code[pcStack[depth] + 3]).getActor());
                    pcStack[depth] += 4;
                    break;
                }
                default:
                    return;
            }
        } else if (fnCode < 123) {
            switch (fnCode) {
                case 96: {
                    // Turns the unit toward the centre of the given tile and returns what
                    // turnTowardPoint reports.
                    if (findVariable(code[pcStack[depth] + 3]).getUnit().turnTowardPoint(findVariable(code[pcStack[depth] + 4]).getInt() * 40 + 20, findVariable(code[pcStack[depth] + 5]).getInt() * 40 + 20)) {
                        out.set(true);
                    } else {
                        out.set(false);
                    }
                    pcStack[depth] += 6;
                    break;
                }
                case 97: {
                    Actor pl = findVariable(code[pcStack[depth] + 3]).getActor();
                    // A missing queue counts as size 0 rather than failing.
                    out.setInt(pl.queue == null ? 0 : pl.queue.size());
                    pcStack[depth] += 4;
                    break;
                }
                case 99: {
                    out.setInt(this.world.placedUnits.size());
                    pcStack[depth] += 3;
                    break;
                }
                case 100: {
                    int i2 = findVariable(code[pcStack[depth] + 3]).getInt();
                    // Index into placedUnits; an out-of-range index throws
                    // ArrayIndexOutOfBoundsException.
                    out.set(this.world.placedUnits.elementAt(i2));
                    pcStack[depth] += 4;
                    break;
                }
                case 103: {
                    Commander cmd2 = (Commander) findVariable(code[pcStack[depth] + 3]).getUnit();
                    String msg = findVariable(code[pcStack[depth] + 4]).getString();
                    Vector pair;
                    (pair = new Vector()).addElement(cmd2);
                    pair.addElement(msg);
                    out.set(pair);
                    pcStack[depth] += 5;
                    break;
                }
                case 106: {
                    BattleUnit bu;
                    // updateFacing runs only when the unit has a plan, and the result says whether
                    // it did.
                    if ((bu = findVariable(code[pcStack[depth] + 3]).getUnit()).pathPlan != null) {
                        out.set(true);
                        bu.updateFacing();
                    } else {
                        out.set(false);
                    }
                    pcStack[depth] += 4;
                    break;
                }
                case 108: {
                    Item it5;
                    (it5 = new Item((byte) 2, this.world)).setLevel(BattleScreen.instance.difficulty - 1);
                    out.set(it5);
                    pcStack[depth] += 3;
                    break;
                }
                case 109: {
                    BattleUnit bu = findVariable(code[pcStack[depth] + 3]).getUnit();
                    // True for states 5 and 4, the same states that stop a commander from being
                    // reselected after a removal.
                    out.set((bu.state == 5 || bu.state == 4));
                    pcStack[depth] += 4;
                    break;
                }
                case 113: {
                    // Cast to Commander; reads extraData, which built-in 102 writes.
                    out.setInt(((Commander) findVariable(code[pcStack[depth] + 3]).getUnit()).extraData);
                    pcStack[depth] += 4;
                    break;
                }
                case 114: {
                    out.set(((Commander) findVariable(code[pcStack[depth] + 3]).getUnit()).primaryStats);
                    pcStack[depth] += 4;
                    break;
                }
                case 115: {
                    out.set(((Commander) findVariable(code[pcStack[depth] + 3]).getUnit()).secondaryStats);
                    pcStack[depth] += 4;
                    break;
                }
                case 116: {
                    char ch3 = (char) findVariable(code[pcStack[depth] + 3]).getInt();
                    // Creates a Turret from a marker made from the character whose code is the int
                    // operand.
                    out.set(new Turret(this.world, BattleScreen.createMarker(ch3)));
                    pcStack[depth] += 4;
                    break;
                }
                case 117: {
                    // Returns the turret definition's symbol as an int, the reverse of the
                    // character used by function 116.
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getTurret().def.symbol);
                    pcStack[depth] += 4;
                    break;
                }
                case 119: {
                    // Functions 119, 120 and 121 read the unit's tile x, tile y and state.
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getUnit().tileX);
                    pcStack[depth] += 4;
                    break;
                }
                case 120: {
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getUnit().tileY);
                    pcStack[depth] += 4;
                    break;
                }
                case 121: {
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getUnit().state);
                    pcStack[depth] += 4;
                    break;
                }
                default:
                    return;
            }
        } else if (fnCode < 145) {
            switch (fnCode) {
                case 123: {
                    // Functions 123 and 124 give the size and elements of the buildings list, in
                    // the same way 99 and 100 do for placedUnits.
                    out.setInt(this.world.buildings.size());
                    pcStack[depth] += 3;
                    break;
                }
                case 124: {
                    int i2 = findVariable(code[pcStack[depth] + 3]).getInt();
                    out.set(this.world.buildings.elementAt(i2));
                    pcStack[depth] += 4;
                    break;
                }
                case 129: {
                    // True only for Commander instances; a null unit gives false.
                    out.set(findVariable(code[pcStack[depth] + 3]).getUnit() instanceof Commander);
                    pcStack[depth] += 4;
                    break;
                }
                case 130: {
                    int px = findVariable(code[pcStack[depth] + 3]).getInt();
                    int py = findVariable(code[pcStack[depth] + 4]).getInt();
                    int dmg = findVariable(code[pcStack[depth] + 5]).getInt();
                    // Spawns a projectile at the centre of the given tile with the given damage
                    // and adds it to floatingLabels before returning it.
                    Projectile proj = Projectile.spawnAt(px * 40 + 20, py * 40 + 20, this.world, dmg);
                    this.world.floatingLabels.addElement(proj);
                    out.set(proj);
                    pcStack[depth] += 6;
                    break;
                }
                case 131: {
                    out.set((Object) null);
                    pcStack[depth] += 3;
                    break;
                }
                case 134: {
                    // Returns the text that Strings.label gives for 'T'.
                    out.set((Object) Strings.label('T'));
                    pcStack[depth] += 3;
                    break;
                }
                case 135: {
                    int itType = findVariable(code[pcStack[depth] + 3]).getInt();
                    // Type 0 maps to item kind 1, type 2 to kind 48, and any other value,
                    // including negatives, to kind 16.
                    int kt = (itType == 0) ? 1 : ((itType == 2) ? 48 : 16);
                    Item it = new Item((byte) kt, this.world);
                    // Level starts at kindCode - 1, gains 6 when the item's kind reads 16, and is
                    // set to 20 when it reads 48. For kindCode 3 with type 1 the level is 2 + 6 =
                    // 8; with type 2 it is 20.
                    int dk = BattleScreen.instance.kindCode - 1;
                    if (it.kind == 16) {
                        dk += 6;
                    }
                    if (it.kind == 48) {
                        dk = 20;
                    }
                    it.setLevel(dk);
                    out.set(it);
                    pcStack[depth] += 4;
                    break;
                }
                case 136: {
                    int cardDir = findVariable(code[pcStack[depth] + 3]).getInt();
                    // 0 returns 9 and any other value returns 10.
                    out.setInt(cardDir == 0 ? 9 : 10);
                    pcStack[depth] += 4;
                    break;
                }
                case 137: {
                    out.set(findVariable(code[pcStack[depth] + 3]).getTile().wall);
                    pcStack[depth] += 4;
                    break;
                }
                case 138: {
                    BattleUnit bu = findVariable(code[pcStack[depth] + 3]).getUnit();
                    // instanceof is tested first and && short-circuits, so a non-Item gives false
                    // instead of a ClassCastException; functions 139 and 140 check kinds 4 and 8
                    // the same way.
                    out.set(bu instanceof Item && ((Item) bu).kind == 2);
                    pcStack[depth] += 4;
                    break;
                }
                case 139: {
                    BattleUnit bu = findVariable(code[pcStack[depth] + 3]).getUnit();
                    out.set(bu instanceof Item && ((Item) bu).kind == 4);
                    pcStack[depth] += 4;
                    break;
                }
                case 140: {
                    BattleUnit bu = findVariable(code[pcStack[depth] + 3]).getUnit();
                    out.set(bu instanceof Item && ((Item) bu).kind == 8);
                    pcStack[depth] += 4;
                    break;
                }
                case 141: {
                    Item it6;
                    (it6 = new Item((byte) 8, this.world)).setLevel(BattleScreen.instance.difficulty - 1);
                    out.set(it6);
                    pcStack[depth] += 3;
                    break;
                }
                case 142: {
                    BattleUnit bu = findVariable(code[pcStack[depth] + 3]).getUnit();
                    // Returns 0 for an Item of kind 1 and -1 for everything else.
                    out.setInt((bu instanceof Item && ((Item) bu).kind == 1) ? 0 : -1);
                    pcStack[depth] += 4;
                    break;
                }
                case 143: {
                    // Functions 143 and 144 report whether the unit is an Item or a Unit.
                    out.set(findVariable(code[pcStack[depth] + 3]).getUnit() instanceof Item);
                    pcStack[depth] += 4;
                    break;
                }
                case 144: {
                    out.set(findVariable(code[pcStack[depth] + 3]).getUnit() instanceof Unit);
                    pcStack[depth] += 4;
                    break;
                }
                default:
                    return;
            }
        } else if (fnCode < 266) {
            switch (fnCode) {
                case 145: {
                    // Reads the fields that built-ins 147 and 148 write.
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getUnit().maxMovePoints);
                    pcStack[depth] += 4;
                    break;
                }
                case 146: {
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getUnit().hitPoints);
                    pcStack[depth] += 4;
                    break;
                }
                case 149: {
                    // Reads the gold that built-in 150 sets.
                    out.setInt(BattleScreen.instance.gold);
                    pcStack[depth] += 3;
                    break;
                }
                case 155: {
                    int di = findVariable(code[pcStack[depth] + 3]).getInt();
                    // Joins the label text for 'd' with the number, so 4 gives that label followed
                    // by "4".
                    out.set((Object) ("" + Strings.label('d') + di));
                    pcStack[depth] += 4;
                    break;
                }
                case 157: {
                    int x = findVariable(code[pcStack[depth] + 3]).getInt();
                    int y = findVariable(code[pcStack[depth] + 4]).getInt();
                    int col = findVariable(code[pcStack[depth] + 5]).getInt();
                    // The constructor takes col first, then x and y, which differs from the
                    // operand order.
                    Building bld = new Building(col, x, y, this.world);
                    this.world.allTiles.addElement(bld);
                    // A building joins at most one of the three lists, the first whose test
                    // passes; initialize runs only after it has been sorted.
                    if (bld.isPrimaryReady() || bld.isSecondaryReady()) {
                        this.world.blockedChains.addElement(bld);
                    } else if (bld.isFixedTile()) {
                        this.world.attackableChains.addElement(bld);
                    } else if (bld.isSpecial()) {
                        this.world.movableChains.addElement(bld);
                    }
                    bld.initialize();
                    out.set(bld);
                    pcStack[depth] += 6;
                    break;
                }
                case 158: {
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getBuilding().cellX);
                    pcStack[depth] += 4;
                    break;
                }
                case 159: {
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getBuilding().cellY);
                    pcStack[depth] += 4;
                    break;
                }
                case 256: {
                    // Returns the id of the building's owner actor.
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getBuilding().owner.id);
                    pcStack[depth] += 4;
                    break;
                }
                case 258: {
                    // Returns the selected unit, which can be null.
                    out.set(this.world.selectedUnit);
                    pcStack[depth] += 3;
                    break;
                }
                case 259: {
                    Actor pl = findVariable(code[pcStack[depth] + 3]).getActor();
                    int idx = findVariable(code[pcStack[depth] + 4]).getInt();
                    // Unlike function 97 this reads the queue without a null check and indexes it
                    // directly.
                    out.set(pl.queue.elementAt(idx));
                    pcStack[depth] += 5;
                    break;
                }
                case 260: {
                    out.setInt(11);
                    pcStack[depth] += 3;
                    break;
                }
                case 261: {
                    int tier = findVariable(code[pcStack[depth] + 3]).getInt();
                    Turret t = findVariable(code[pcStack[depth] + 4]).getTurret();
                    Item it;
                    (it = new Item((byte) 32, this.world)).turret = t;
                    it.setLevel(tier - 1);
                    out.set(it);
                    pcStack[depth] += 5;
                    break;
                }
                case 262: {
                    BattleUnit bu = findVariable(code[pcStack[depth] + 3]).getUnit();
                    // True only for an Item of kind 32, the kind that function 261 creates.
                    out.set(bu instanceof Item && ((Item) bu).kind == 32);
                    pcStack[depth] += 4;
                    break;
                }
                case 263: {
                    // Functions 263 to 277 and 279 return fixed ints with no operands.
                    out.setInt(67);
                    pcStack[depth] += 3;
                    break;
                }
                case 264: {
                    out.setInt(57);
                    pcStack[depth] += 3;
                    break;
                }
                case 265: {
                    out.setInt(41);
                    pcStack[depth] += 3;
                    break;
                }
                default:
                    return;
            }
        } else if (fnCode <= 288) {
            switch (fnCode) {
                case 266: {
                    out.setInt(39);
                    pcStack[depth] += 3;
                    break;
                }
                case 267: {
                    out.setInt(64);
                    pcStack[depth] += 3;
                    break;
                }
                case 268: {
                    out.setInt(68);
                    pcStack[depth] += 3;
                    break;
                }
                case 269: {
                    out.setInt(63);
                    pcStack[depth] += 3;
                    break;
                }
                case 270: {
                    out.setInt(66);
                    pcStack[depth] += 3;
                    break;
                }
                case 271: {
                    out.setInt(58);
                    pcStack[depth] += 3;
                    break;
                }
                case 272: {
                    out.setInt(53);
                    pcStack[depth] += 3;
                    break;
                }
                case 273: {
                    out.setInt(51);
                    pcStack[depth] += 3;
                    break;
                }
                case 274: {
                    out.setInt(52);
                    pcStack[depth] += 3;
                    break;
                }
                case 275: {
                    out.setInt(60);
                    pcStack[depth] += 3;
                    break;
                }
                case 276: {
                    out.setInt(59);
                    pcStack[depth] += 3;
                    break;
                }
                case 277: {
                    out.setInt(65);
                    pcStack[depth] += 3;
                    break;
                }
                case 279: {
                    out.setInt(12);
                    pcStack[depth] += 3;
                    break;
                }
                case 284: {
                    // Reads attack range, as function 76 does, and function 285 reads armor.
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getUnit().attackRange);
                    pcStack[depth] += 4;
                    break;
                }
                case 285: {
                    out.setInt(findVariable(code[pcStack[depth] + 3]).getUnit().armor);
                    pcStack[depth] += 4;
                    break;
                }
                case 288: {
                    int cr = findVariable(code[pcStack[depth] + 3]).getInt();
                    int cx = findVariable(code[pcStack[depth] + 4]).getInt();
                    int cy = findVariable(code[pcStack[depth] + 5]).getInt();
                    int time = findVariable(code[pcStack[depth] + 6]).getInt();
                    Actor al3 = findVariable(code[pcStack[depth] + 7]).getActor();
                    BattleUnit sender = findVariable(code[pcStack[depth] + 8]).getUnit();
                    // The y operand is narrowed to a short before it is passed on.
                    Projectile proj2 = Projectile.spawnTimed(cr, cx, (short) cy, this.world, (byte) 0, time);
                    this.world.floatingLabels.addElement(proj2);
                    // The projectile is tracked only when an actor was given; its owner is set to
                    // the sender in every case.
                    if (al3 != null) {
                        al3.track(proj2, false);
                    }
                    proj2.owner = sender;
                    out.set(proj2);
                    // Six arguments after the call words give a step of 9.
                    pcStack[depth] += 9;
                    break;
                }
                default:
                    return;
            }
        }
    }

    // Searches the current frame first, then the global variables.
    private Value findVariable(int varIndex) {
        Value v;
        // Scans from the top down and stops at the nearest type-0 entry, the current frame's
        // marker, so a caller's variables are never found. Because the scan runs downward, a later
        // declaration with the same id shadows an earlier one.
        for (int i = stack.size() - 1; (v = (Value) stack.get(i)).type != 0; --i) {
            if (v.id == varIndex) {
                return v;
            }
        }
        // Globals are searched in declaration order, and the first with a matching id wins.
        int n = locals.size();
        for (int j = 0; j != n; ++j) {
            if ((v = (Value) locals.get(j)).id == varIndex) {
                return v;
            }
        }
        // null when neither the frame nor the globals hold the id; the caller then fails on its
        // first use of the result.
        return null;
    }

    private void storeValue(Value v) {
        // A boolean is packed into the int slot as 1 or 0; every other type passes its intValue
        // through.
        stack.push(v.type, v.id, v.objectValue, (v.type != 4) ? v.intValue : (v.boolValue ? 1 : 0));
    }

    private void sendCommand(byte cmdType, int key, Object msg) {
        // Pushes an entry whose type is cmdType and whose id is key, with int 0; the declaration
        // opcodes use this to create typed locals in the current frame.
        stack.push(cmdType, key, msg, 0);
    }

    /**
     * Returns the even index of the first pair whose id matches, or -1. Only even positions are
     * compared, so a code offset equal to blockId is never mistaken for an id.
     */
    final int indexOfBlock(int blockId) {
        for (int i = 0; i < blockIds.length; i += 2) {
            if (blockIds[i] == blockId) {
                return i;
            }
        }
        return -1;
    }

    private void pushMarker() {
        // A type-0 entry is what findVariable and popToMarker stop at when they scan downward.
        stack.push((byte) 0, 0, null, 0);
    }

    // Drops everything above the topmost frame marker.
    private void popToMarker() {
        // Finds the topmost marker, which belongs to the frame being closed.
        int i = stack.size() - 1;
        while (((Value) stack.get(i)).type != 0) {
            --i;
        }
        Stack vector = stack;
        // The marker's index equals the number of entries to keep, so the marker itself and
        // everything above it are dropped.
        int to = i;
        int n = to;
        if (n < 0) {
            return;
        }
        // This branch runs only if the marker found is the very first entry.
        if (n == 0) {
            vector.clear();
            return;
        }
        i = 0;
        // Converts the count into a chunk index and a fill: with chunkSize 10 and a marker at 23,
        // n goes 23 to 13 to 3 while i goes 0 to 2.
        while (n > stack.chunkSize) {
            n -= stack.chunkSize;
            int n2 = i;
            i = n2 + 1;
        }
        // A position beyond the current chunks leaves the stack unchanged.
        if (i >= stack.chunkCount || n > ((i == stack.chunkCount - 1) ? stack.lastChunkSize : stack.chunkSize)) {
            return;
        }
        // In the example this leaves chunkCount 3 and lastChunkSize 3: two chunks of 10 plus 3
        // gives 23 entries, exactly the ones below the marker.
        stack.chunkCount = i + 1;
        stack.lastChunkSize = n;
    }
}
