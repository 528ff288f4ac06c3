package unnamed;

import java.util.Enumeration;

public final class ScriptInstance {
    
    // Global script cache.
    private static Cache cache;
    
    // Global script objects registry.
    private static ObjectList registry;

    // List of running Script instances.
    private static ObjectList instances;
    
    // Global options hashtable.
    private static HashTable globals;

    // Shared instance used to run synchronous function calls, the instance that
    // started the call, the call's return value and the executor's argument array.
	private static ScriptInstance executor;
    private static ScriptInstance activeContext;
	private static Value returnValue;
    private static Value[] sharedArgs;
	
	// Argument array for built-in calls of regular instances.
    private static Value[] instanceArgs;
	
	// Requested FramesStack, StackSpace, VarSpace sizes for the next sub-script.
    private static int pendingFrames;
    private static int pendingStack;
    private static int pendingVars;

    // Shared message buffer for mangled function names
    private static StringBuffer sharedBuffer;    
    
    // The VM instance most recently run by tickAll.
    private static ScriptInstance currentScript;
    
   // Total operation count for the current frame.
   private static int opCount;
    
    // Temporary value holding built-in function results.
    private Value result = new Value();
    
    // Commands & user-defined functions host.
    private ScriptHost host;
    
    // This script name.
    private String scriptName;
    
    // Script instances currently running in the same host (including the current one).
    private ObjectList activeStack;    
    
    // Sub-scripts loaded by calling this instance.
    private ObjectList children;
    
    // Dynamic identifiers (options) defined inside this script context.
    private HashTable locals;
    
    // Messages stacktrace.
    private ObjectList messages = new ObjectList();
    
    // Called sub-scripts to be destroyed automatically once returned from the current function.
    private ObjectList queue = new ObjectList();
   
    // This function name => FunctionDef object.
    private HashTable functions;
    
    // Function currently executed.
    private FunctionDef currentFunction;
    
    // Function frames.
	private CallFrame[] frames;
    private int frameDepth;
    
    // VM variables pool.
	private Value[] variables;
    private int varBase;
	
    // VM commands pool.
	private Value[] stack;
    private int stackTop;
    
	// The current function string and integer value tables.
    private String[] constants;
    private int[] intConstants;

	// Next command to be executed.
    private short[] code;	
    private int pc;
	
	// The script that have called the current function (if this is a sub-script).
    private ScriptInstance parent;	
    
    // True once the script's entry function has been prepared.
    private boolean started;

    // True until the script is destroyed.
    private boolean alive;
	
    // True when the script have been paused.
	private boolean paused;

    // Frames to skip before the script continues.
    private int sleepTicks;
	
	// Allocated size (bytes).
	private int memoryUsage;
	
	static {
		
		ResourcePool.register(cache = new Cache());
		
		registry  = new ObjectList();
		instances = new ObjectList();
		globals   = new HashTable(128);
		
		// The shared executor has no host of its own. call() lends it the caller's host and tables
		// for each call.
		executor      = new ScriptInstance(null, 8, 12, 32);
        returnValue   = new Value();
		new Value();
		
        sharedArgs = new Value[9];
        instanceArgs   = new Value[9]; 
        
        // Both arrays have 9 entries, so one loop length fills both.
        for (int i = 0; i < instanceArgs.length; i++) {
            sharedArgs[i] = new Value();
            instanceArgs[i]   = new Value();
        }
        
        sharedBuffer = new StringBuffer();
	}
	
    
    /****************** Global methods ******************/
    
    // Creates a Script instance.
	public static ScriptInstance create(ScriptHost host, int maxFrames, int maxStack, int maxVars, boolean isSubScript) {
		
		ScriptInstance si = new ScriptInstance(host, maxFrames, maxStack, maxVars);
		
        // Add the instance to the running instances, unless it's a sub-script.
        if (isSubScript == false)
            instances.add(si);         
		
		return si;
	}
	
    // Creates the script instance.
    private ScriptInstance(ScriptHost host, int maxFrames, int maxStack, int maxVars) {
        functions = new HashTable(64);
        locals    = new HashTable(64);
        children  = new ObjectList();

        activeStack = new ObjectList();
        activeStack.push(this);

        allocate(host, maxFrames, maxStack, maxVars);
    }
	
    // Creates a sub-script instance.
    private ScriptInstance(ScriptInstance parentScript) {
        // Sub-scripts share the parent's function table, locals and active stack by reference, so
        // loading or unloading in either affects both.
        functions = parentScript.functions;
        locals    = parentScript.locals;
        children  = new ObjectList();
        
        activeStack = parentScript.activeStack;
        
        // Use the requested sizes once, if any, otherwise the default values.
        if (pendingFrames > 0 && pendingStack > 0 && pendingVars > 0) {
            // Requested sizes apply only if all three are positive. They are cleared after one
            // use, so they affect only the next sub-script created by any instance.
            allocate(parentScript.host, pendingFrames, pendingStack, pendingVars);

            pendingFrames = 0;
            pendingStack = 0;
            pendingVars  = 0;
            
        } else {
            allocate(parentScript.host, 8, 12, 16);
        }

        parent = parentScript;
        scriptName = parentScript.scriptName;
    }
    
    // Allocates the script memory.
    private void allocate(ScriptHost host, int maxFrames, int maxStack, int maxVars) {
    	
    	this.host  = host;
		this.alive = true;
		
        // Minimums of 8 frames, 16 variables and 12 stack slots apply whatever is requested.
        frames = new CallFrame[Math.max(maxFrames, 8)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new CallFrame(this);
        }
		
		variables = new Value[Math.max(maxVars, 16)];
		for (int i = 0; i < variables.length; i++) {
		    variables[i] = new Value();
		}
		
		// Initialize the stack.
        stack = new Value[Math.max(maxStack, 12)];
		for (int i = 0; i < stack.length; i++) {
		    stack[i] = new Value();
		}
		
		// Save memory usage.
		memoryUsage = frames.length * 34 + (variables.length + 12) * 28 + 160;
        
        // Usage counts frames and variables only: 8 frames and 16 variables give 8*34 + 28*28 +
        // 160 = 1216. destroy refunds the whole total, including the 44 per function added by load
        // and loadScript.
        ResourcePool.consumeSys(memoryUsage);
    }
	
    
    /****************** Program flow ******************/
	
	// Calls the given function of this instance declared with the name as
	// `Name_ParamsCount`. Returns the last stack value.
    public final Value call(String functionName, Value[] args) {
    	
    	// Synchronizing on the shared executor serializes calls from all instances. The returned
    	// Value is the shared returnValue and is overwritten by the next call, so callers must
    	// copy it.
    	synchronized (executor) {
    		
            // Share this instance's host and tables with the executor.
            executor.host = host;
    		// The executor runs with this instance's function and option tables, so the called
    		// function sees the same definitions and locals.
    		executor.functions = functions;
			executor.locals = locals;			

			executor.enterFunction(functionName);
            executor.pushArgs(getArgCount(functionName), args);
            
            // Remember the instance that started the call.
			activeContext = this;
            
			// A wait has no frames to pass here, so it ends at once and the function goes on.
			while (executor.execute() == false) {
				executor.sleepTicks = 0;
            }
			
			// activeContext is set only for the duration of the call, so spawn can find the
			// calling instance.
			activeContext = null;
			
            // Return the last stack value.
            if (executor.stackTop > 0) {
                returnValue.copyFrom(
                executor.stack[executor.stackTop - 1]);
            } else {
                returnValue.setNull();
            }
            
            // Clear the executor.
			executor.host = null;
            executor.functions = null;
            executor.locals    = null;

            return returnValue;
    	}
    }	
	
	// Loads the given script, runs its constructor and starts its main function.
	public final void load(String scriptName) {
		
        // Sub-scripts share these tables, so clearing them also clears theirs.
        functions.clear();
		locals.clear();
		
		// Load the script stream, cache if necessary.
		PackedData ss; 
		if ((ss = (PackedData)cache.get(scriptName)) == null) {
			cache.add(ss = PackedData.load(scriptName));
		}
		
        ResourcePool.consumeSys(44 * ss.strings.length);
        memoryUsage += 44 * ss.strings.length;
        
        // Create the functions definitions.
        for (int i = 0; i < ss.strings.length; i++) {
            // Functions from load() are marked hidden. A later loadScript without overwrite keeps
            // them, and unloading by script name never removes them.
            functions.put(ss.strings[i], new FunctionDef(this, scriptName, ss.strings[i], ss.stringGroups[i], ss.intGroups[i], ss.shortGroups[i], true));
        }
        
        // Reset the stack.
        activeStack.clear();
        activeStack.push(this);
            
        // Load the generic script, if needed.
        Value nextState;
        // The generic script is loaded with overwrite, replacing even hidden functions of the same
        // name.
        if ((nextState = ScriptInstance.getGlobal(scriptName)) != null && nextState.value != null) {
            loadScript((String)nextState.value, true);
        }
        
        this.scriptName = scriptName;
        
        // Abort if this script is not in the running scripts list.
        if (instances.indexOf(this) < 0) return;
        
        // Call the constructor, if any.
        final String constructorName = "Construct_0";
        
        // Only instances in the running list reach this point, so sub-scripts get neither
        // constructor nor Main. The constructor runs synchronously on the shared executor before
        // Main is prepared.
        if (functions.containsKey(constructorName)) { 
            call(constructorName, null);
        }
        
        // Start the script main function.
        runFunction("Main_0",null);
	}	
	
    // Prepares and runs a script function.
    private void runFunction(String functionName, Value[] args) {
        
        // Avoid restarting a running script.
        if (pc != 0) return;
        
        // Once this instance has executed, pc is nonzero and the guard above returns early.
        enterFunction(functionName);
        pushArgs(getArgCount(functionName), args);
        
        // Add the script main function to the Messages array.
        messages.push("Script " + scriptName);
        // Calls push their names and returns pop them, so messages reads as a call trace under
        // this base entry.
        messages.push(functionName);
        
        // Add a null object as the end mark of the scripts to be destroyed.
        queue.push(null);
        
        started = true;
    }	
    
    // Enters the given function.
    private void enterFunction(String functionName) {
    	
        // Get the function definition.
        FunctionDef fd;
        
        if ((fd = (FunctionDef)functions.get(functionName)) == null)
            throw new EngineException(2, "Invalid function " + functionName);
        
        // Reset and set the function.
        currentFunction = fd;
        varBase = 0;
        
        // Set the function string and integer tables.
        constants    = currentFunction.constants;
        intConstants = currentFunction.intConstants;
        code = currentFunction.code;
        
        // Reset the virtual machine.
        frameDepth = 0;
        stackTop   = 0;
        pc = 0;
    }

    // Pushes the the function arguments to the stack.
    private void pushArgs(int paramsCount, Value[] args) {
    	
        // args may be null only when the name ends in _0.
        for (int i = 0; i < paramsCount; i++) {
            stack[stackTop++].copyFrom(args[i]);
        }        
    }
    
    // Pauses this script and its children.
    public final void pause() {
        
        for (int i = 0; i < children.size; i++) {
            ((ScriptInstance)children.get(i)).pause();
        }
        
        // Pause the script.
        paused = true;
        // The extra sleep tick also ends an execute loop already running for this instance.
        // tickAll does not decrement it while paused, so after resume the first tick only consumes
        // it.
        ++sleepTicks;
    }
    
    // Resumes this script and its children.
    public final void resume() {

        // Resume the children.
        for (int i = 0; i < children.size; i++) {
            ((ScriptInstance)children.get(i)).resume();
        }        
        
        // Resume the script.
        paused = false;
    }

    // Stops this script and its children.
    public final void destroy() {

        // A script destroyed already, e.g. one that ended in tickAll before its calling function
        // returned, is not destroyed or refunded again.
        if (!alive) return;

        // Stop the children; each one removes itself from this list.
        while (children.size > 0) {
            ((ScriptInstance)children.get(0)).destroy();
        }

        // Only root scripts run Destroy_0. Sub-scripts share the root's function table and just
        // detach from their parent.
        if (parent == null) {

            // Call the script destructor, if any.
            final String destructorName = "Destroy_0";

            if (functions.containsKey(destructorName)) { 
                call(destructorName, null);
            }

        } else {

            // Remove the instance from the parent Children list.
            parent.children.remove(this);
        }

        // Remove the script touchable area, if any.
        TouchRegions.clearOwner(this);

        // Remove the script from the active instances stack.
        activeStack.remove(this);

        alive = false;
        // A nonzero sleepTicks stops execute if this instance is destroyed while running. tickAll
        // drops it from instances on its next pass.
        ++sleepTicks;

        // Release the script memory.
        ResourcePool.refillSys(memoryUsage);
    }    
	
	public final boolean isPaused() {
		return paused;
	}
	
	public final boolean isAlive() {
		return alive;
	}
    
	
    /****************** Internal ******************/
    
    // Returns the number of arguments from the function name.
    // For example: foo_3 returns 3.
    private static int getArgCount(String functionName) {
        // Only the last character is read, so counts range from 0 to 9; foo_12 yields 2.
        return functionName.charAt(functionName.length() - 1) - '0';
    }
    
    // The main script executor. Returns true once the current function has ended.
	private boolean execute() {
	    
        while (sleepTicks == 0 && pc < code.length) {
        	            
        	// Counts instructions across every instance and executor call since tickAll last reset
        	// it.
        	++opCount;
        	
        	// Each instruction is one 16-bit word read unsigned. The low 5 bits are the opcode,
        	// and the upper 11 bits hold the argument with a bias of 0x400, so arguments range
        	// from -1024 to 1023. Example: word 0x8022 gives opcode 2 and argument (32802 >> 5) -
        	// 1024 = 1.
        	int optAndArg = code[pc++] & 0xFFFF;
        	int operation = optAndArg & 0x1F;
        	int argument  = (optAndArg >> 5) - 0x400;
            
            switch(operation) {
                
                case 1: // Push a boolean.
                    stack[stackTop].setBool(argument != 0);
                    stackTop++;
                    break;
                
                case 2: // Push a small integer.
                    stack[stackTop].setInt(argument);
                    stackTop++;
                    break;
                
                case 3: // Push an integer from the table.
                    stack[stackTop].setInt(intConstants[argument]);
                    stackTop++;
                    break;
                
                case 4: // Push a string from the table.
                    stack[stackTop].setString(constants[argument]);
                    stackTop++;
                    break;
                
                case 5: { // Push a variable value.
                	Value var = variables[varBase + argument]; 
                	// Kind 6 marks a reference. It is followed one level so reads and writes reach
                	// the referenced value.
                	if (var.kind == Value.refers)
                		var = var.resolveRef();
                	
                    stack[stackTop].copyFrom(var);
                    stackTop++;
                } break;
                
                case 6: { // Push an indexed value.
                    Value element = popIndexed(argument);
                    stack[stackTop].copyFrom(element);
                    stackTop++;
                } break;
                
                case 7: { // Pop into a variable.
                	stackTop--;
                	Value var = variables[varBase + argument];
                	if (var.kind == Value.refers)
                		var = var.resolveRef();
                		
			    	var.copyFrom(stack[stackTop]);
			    } break;
                
                case 8: { // Pop into an indexed value.
                	
			        // Get the value and the indices count.
			        final Value valueToSet   = stack[stackTop - 1];
                    // Stack layout from the top: value to set, index count, then the indices with
                    // the first lowest. A negative argument selects a named table entry: -1 means
                    // this script's locals, any other negative value the globals, and the first
                    // index is the key.
                    int indicesCount   = stack[stackTop - 2].getInt();			    

                    // Get the operand reference.
			        Value operand = null;
                    stackTop -= (indicesCount + 2);                    
                    int topClone = stackTop;

                    if (argument < 0) {

			            // 'Self' or 'global' reference.				            
			            operand = getOrCreateGlobal(
				        (argument == -1) ? locals : globals, 
				        stack[topClone].getString()).resolveRef();
				            
				        // Single-level indexing, use the reference object itself.
				        if (indicesCount == 1) {
					        operand.copyFrom(valueToSet);
				            break;
				        }
				        
				        topClone++;
				        indicesCount--;
                            
                    // Actual function variable.
                    } else {
                    	operand = variables[varBase + argument].resolveRef();
                    }

                	resolveChain(operand, topClone, indicesCount).copyFrom(valueToSet);
			    } break;
                
                case 9: // Pop.
                    stackTop--;
                    break;
                
                case 10: // Push null.
                    stack[stackTop].setNull();
                    stackTop++;
                    break;
                
                case 11: { // Apply an operation to a variable.
                    stackTop -= 2;
                    Value var = variables[varBase + argument];
                    if (var.kind == Value.refers)
                        var = var.resolveRef();
                    
                    var.applyOp(stack[stackTop], stack[stackTop + 1].getInt());
                } break;
                
                case 12: { // Apply an operation to an indexed value.
                    
			        // Get the operation and the value to set.
                    final int op = stack[stackTop - 1].getInt();
			        // Stack layout from the top: operation code, operand value, index count, then
			        // the indices.
			        final Value valueToSet = stack[stackTop - 2];

                    // Get the indices count.
                    int indicesCount = stack[stackTop - 3].getInt();
                    
			        // Get the operand reference.
			        Value operand = null;
                    stackTop -= (indicesCount + 3);
                    int topClone = stackTop;

                    if (argument < 0) {

			            // 'Self' or 'global' reference.				            
			            operand = getOrCreateGlobal(
				        (argument == -1) ? locals : globals, 
				        stack[topClone].getString()).resolveRef();
				            
				        // Single-level indexing, use the reference object itself.
				        if (indicesCount == 1) {
					        operand.applyOp(valueToSet, op);
				            break;
				        }
				        
				        topClone++;
				        indicesCount--;
                            
                    // Actual function variable.
                    } else {
                    	operand = variables[varBase + argument].resolveRef();
                    }

			        // Get the target element and set it.
			        resolveChain(operand, topClone, indicesCount).applyOp(valueToSet, op);
			    } break;
                
                case 13: { // Call a function.
                    
                    // The stack holds the arguments, with the callee's variable offset pushed on
                    // top of them.
                    stackTop--;
                    final int varOffset = stack[stackTop].getInt();
                    String name = constants[argument];
                    int argCount = getArgCount(name);
                    
                    String newName;
                    // Names whose hash falls in the mangled range take the real function name from
                    // the first argument and drop that argument, so the call has one argument
                    // less.
                    if ((newName = mangleName(name, argCount)) != null) {
                        name = newName;
                        argCount--;
                    }
                    
                    messages.push(name);
                    FunctionDef subfunc;
                    // Script functions go on to the frame switch. A built-in has already pushed
                    // its result, so its message entry is popped again.
                    if ((subfunc = callBuiltin(name, argCount)) == null) {
                        messages.removeLast();
                        break;
                    }

                    // Save the caller frame.
                    try {
                        // stackBase records the stack height below the call arguments. returnPc
                        // already points past the call instruction, so returning resumes after it.
                        // The fixed frames array caps call depth, and the index error becomes a
                        // script error.
                        final CallFrame frame = frames[frameDepth];
                        frame.function  = currentFunction;
                        frame.returnPc  = pc;
                        frame.varBase   = varBase;
                        frame.stackBase = stackTop - argCount;
                        frameDepth++;

                    } catch (IndexOutOfBoundsException e) {
                        throw new EngineException(3, "Function stack overflow");
                    }

                    // Migrate to the new context.
                    currentFunction = subfunc;
                    // The callee's variables start varOffset slots above the caller's base in the
                    // same pool. For example, base 4 with offset 3 makes callee slot 0 pool slot
                    // 7.
                    varBase += varOffset;
                    constants = currentFunction.constants;
                    intConstants = currentFunction.intConstants;
                    code = currentFunction.code;
                    pc = 0;
                    
                    // Add a null object as the end mark of the scripts to be destroyed.
                    queue.push(null);
                } break;
                
                case 14: { // Return.
                    
                	// At depth 0 this returns from the entry function. Forcing pc to the end makes
                	// execute report completion. The queue is not drained here.
                	if (frameDepth <= 0) {
                        pc = code.length;
                        break;
                    }

                    // Restore the original context.
                    messages.removeLast();
                    final CallFrame frame = frames[--frameDepth];
                    currentFunction = frame.function;
                    varBase = frame.varBase;
                    pc = frame.returnPc;
                    
                    // The caller's stack is cut back to stackBase plus one return value. Example:
                    // stackBase 5 and stackTop 9 copy stack[8] to stack[5] and leave stackTop at 6.
                    final int newTop = frame.stackBase + 1;
                    
                    // Move the return value right after the stackBase.
                    if (stackTop != newTop)
                        stack[newTop - 1].copyFrom(stack[stackTop - 1]);
                    
                    // Remove everything after stackBase.
                    stackTop = newTop;
                    
                    constants = currentFunction.constants;
                    intConstants = currentFunction.intConstants;
                    code = currentFunction.code;
                    
                    // Destroy any script created by this function.
                    ScriptInstance script;
                    // Destroys the scripts queued since the matching call and consumes that call's
                    // null marker, so nested calls each clean up only their own.
                    while ((script = (ScriptInstance)queue.removeLast()) != null) {
                        script.destroy();
                    }                 
                } break;
                
                // Jump targets use the upper 11 bits without the bias, so they are absolute
                // positions 0 to 2047 in code.
                case 15: // Jump if false.
                	--stackTop;
                    if (stack[stackTop].asBoolean() == false) 
                    	pc = optAndArg >> 5;
                    break;
                
                case 16: // Jump.
                    pc = optAndArg >> 5;
                    break;
                
                // Only a match pops both values. On a mismatch just the top is popped, leaving the
                // lower value for the next comparison.
                case 17: // Jump if equal.
                    if (stack[stackTop - 1].equals(stack[stackTop - 2])) {
                        stackTop -= 2;
                        pc = optAndArg >> 5;                            
                    } else {
                        stackTop--;
                    }
                    break;
                
                case 18: { // Unary operation.
                    final Value operand = stack[stackTop - 1];
                    
                    // Argument 10 toggles a kind-1 value and turns a kind-0 value into true.
                    // Argument 15 negates a kind-2 value. Any other combination is a script error.
                    if (argument == 10 && operand.kind == Value.boolen) {
                        operand.num = operand.num != 0 ? 0 : 1;
                        break;
                    }
                    if (argument == 10 && operand.kind == Value._null) {
                        operand.kind = Value.boolen;
                        operand.num = 1;
                        break;
                    }
                    if (argument == 15 && operand.kind == Value.number) {
                        operand.num = -operand.num;
                        break;
                    }
                    throw new EngineException(3, "Invalid operation " + Value.opSymbol(argument));
                }
                
                case 19: // Binary operation.
                    stackTop--;
                    stack[stackTop - 1].applyOp(stack[stackTop], argument);
                    break;
                
                case 20: // Push a variable reference.
                	stack[stackTop].setRef(variables[varBase + argument]);
                    stackTop++;
                    break;
                
                case 21: { // Push an indexed value reference.
                	Value element = popIndexed(argument);
                	stack[stackTop].setRef(element);
                    stackTop++;
                } break;
                
                case 22: // Set a variable slot.
                	stackTop--;
			    	// Unlike opcode 7, this overwrites the slot itself, so a reference stored
			    	// there is replaced rather than written through.
			    	variables[varBase + argument].copyFrom(stack[stackTop]);
                    break;
                
                case 23: { // Append to an array variable.
                	Value var = variables[varBase + argument];
                	
                    // If the variable has no array, create a new array object for it.
                    ObjectList array;
                    if ((array = (ObjectList)var.value) == null) {
                        array = new ObjectList();
                        var.setArray(array);
                    }

                    // Appends a copy, so later writes to the stack slot do not change the element.
                    array.add(new Value(stack[--stackTop]));
                } break;
                
                case 24: // Jump if true, keeping the value.
                    if (stack[stackTop - 1].asBoolean())
                        pc = optAndArg >> 5;
                    break;
                
                case 25: // Jump if false, keeping the value.
                    if (!stack[stackTop - 1].asBoolean())
                        pc = optAndArg >> 5;
                    break;
                
                default:
                    throw new EngineException(2, "Invalid command " + operation);
            }
        }

        if (pc >= code.length) {
            return true;
        }

        return false;
	}

    // Pops an indexed operand from the stack and returns its reference.
    private Value popIndexed(int argument) {
        // Stack layout from the top: index count, then the indices. The count is read straight
        // from num.
        int indicesCount = (stack[stackTop - 1]).num;

        // Get the operand reference.
        Value operand = null;
        stackTop -= (indicesCount + 1);
        int topClone = stackTop;

        if (argument < 0) {

            // 'Self' or 'global' reference.
            operand = getOrCreateGlobal(
                    (argument == -1) ? locals : globals,
                    (String)stack[topClone].value).resolveRef();

            // Single-level indexing, use the reference object itself.
            if (indicesCount == 1) return operand;

            ++topClone;
            --indicesCount;

        // Actual function variable.
        } else {
            operand = variables[varBase + argument].resolveRef();
        }

        return resolveChain(operand, topClone, indicesCount);
    }
    
    // Gets or creates the sub-element for the given element.
    private Value resolveChain(Value parent, int start, int count) {
    	
        for (int i = 0; i < count; i++) {
    		Value index = stack[start+i];
    		Value element = parent.getElement(index, registry);

    		if (element == null) {
    			
    			// A missing element under a string index is created with its default taken from
    			// the registry entry whose slot is stored in parent.num, as bound by the
    			// struct-definition built-in. Other indices are created empty. The element is fetched
    			// again after creation.
    			if (index.kind == Value.string) {
    				result.copyFrom(
    						((StructDef)registry.get(parent.num)).getField((String)index.value));
    				parent.setElement(result, null);
    				
    			} else parent.setElement(index, null);
    				
    			element = parent.getElement(index, registry);
    		}
    		parent = element;
		}
    	return parent.resolveRef();
    }
    
    // Replaces a generic call by the function named by its first argument.
    private static final int min = -1442983381;
    private static final int max = min + 8;
    private String mangleName(String name, int argCount) {
        int i;
        if ((i = name.hashCode()) < min || i > max)
            return null;
        
        String newName = (String)stack[stackTop - argCount].value;

        sharedBuffer.append(newName).append('_').append(argCount - 1);

        // Remove the replacement and set the name to its replacement.
        newName = sharedBuffer.toString();
        sharedBuffer.setLength(0);
        for (int l = argCount; l > 0; l--) {
            stack[stackTop - l].copyFrom(stack[stackTop - l + 1]);
        }

        --stackTop;            

        return newName;
    }
    
    // Returns the script function definition, or runs the built-in
    // function, pushes its result and returns null.
    private FunctionDef callBuiltin(String name, int argCount) {
        
        FunctionDef subfunc = null;
        
        // Script functions take precedence.
        if ((subfunc = (FunctionDef)functions.get(name)) != null) {
            return subfunc;
        }
        
        // The executor uses its own argument array, so its built-ins do not overwrite the array
        // used by regular instances. Both hold 9 entries, the most arguments a built-in can take.
        Value[] args = (this == executor ? sharedArgs : instanceArgs);

        stackTop -= argCount;
        for (int i = 0; i < argCount; i++)
			args[i].copyFrom(stack[stackTop + i]);
		
        Value ret;
        
		switch (name.hashCode()) {
            
            case -2060038241: // Remove a sub-script from the active stack.
                if (parent != null) {
                    activeStack.remove(this);
                }
                ret = null;
                break;
            
            case -1893054355: { // Push a value to an array.
                Value arr = args[0].resolveRef();
                Value item = args[1];
                if (arr.kind == Value.arrays) {
                    ((ObjectList)arr.value).push(new Value(item));
                }
                ret = null;
            } break;
		    
            // Run a sub-script function.
            case -906673664:
            case -906673663:
            case -906673662:
            case -906673661:
            case -906673660:
            case -906673659:
            case -906673658:
            case -906673657:
            case -906673656:
                result.setObject(spawn(name, args));
                ret = result;
                break;
            
            // Run a sub-script function, destroyed once the calling function returns.
            case -791767488:
            case -791767487:
            case -791767486:
            case -791767485:
            case -791767484:
            case -791767483:
            case -791767482:
            case -791767481:
            case -791767480: {
                ScriptInstance inst = spawn(name, args);
                queue.push(inst);
                result.setObject(inst);
                ret = result;
			} break;
		    
		    case -771474776: { // Resume the other instances of this host.
            	ScriptInstance inst;
		    	for (int i = 0; i < instances.size; i++) if ((inst = (ScriptInstance)instances.get(i)).host == host && inst != this) {
		    		inst.resume();
                }
                ret = null;
            } break;
		    
		    case -771474775: { // Resume the given instance.
                ((ScriptInstance)args[0].value).resume();
                ret = null;
		    } break;
		    
		    case -615940233: { // Pause the other instances of this host.
            	ScriptInstance inst;
		    	for (int i = 0; i < instances.size; i++) if ((inst = (ScriptInstance)instances.get(i)).host == host && inst != this) {
		    		inst.pause();
		    	}
                ret = null;
            } break;
		    
		    case -615940232: { // Pause the given instance.
                ((ScriptInstance)args[0].value).pause();
                ret = null;
		    } break;
            
            case -611829181:
                result.setString(args[0].kindName());
                ret = result;
                break;
            
            case -526561474: // Convert to a string.
                if (args[0].getKind() != Value.string) {
                    result.setString(String.valueOf(args[0].getInt()));
                } else {
                    result.setString(args[0].getString());
                }
                ret = result;
                break;
            
            case -448178345: { // Remove an array element.
                Value arr = args[0].resolveRef();
                Value index = args[1];
                if (arr.kind == Value.arrays) {
                    ((ObjectList)arr.value).removeAt(index.num);
                }
                ret = null;
            } break;
		    
		    case -240364744: // Move this instance to the top of the active stack.
		    	if (this != activeStack.peek()) {
		    		activeStack.remove(this);
		    		activeStack.push(this);
		    	}
                ret = null;
                break;
		    
		    case -232486942: // Table sizes.
                sharedBuffer.setLength(0);
                sharedBuffer.append(instances.size()).append(',');
                sharedBuffer.append(globals.size()).append(',');
                sharedBuffer.append(locals.size());
                result.setString(sharedBuffer.toString());
                sharedBuffer.setLength(0);
                ret = result;
                break;
		    
		    case 77299107: { // Pop the last array element.
            	Value arr;
		    	result.copyFrom((arr = args[0].resolveRef()).kind == Value.arrays ? (Value)((ObjectList)arr.value).removeLast() : null);
                ret = result;
            } break;
            
            case 86957174: // Convert to an integer.
                if (args[0].getKind() != Value.number) {
                    // Text that is not a number throws NumberFormatException.
                    result.setInt(Integer.parseInt(args[0].getString()));
                } else {
                    result.setInt(args[0].getInt());
                }
                ret = result;
                break;
		    
		    case 168237322: // Sizes for the next sub-script.
		    	pendingFrames = args[0].num;
		    	pendingStack  = args[1].num;
		    	pendingVars   = args[2].num;
                ret = null;
		        break;
            
            case 205528677: { // Load a script into this instance.
                final String stringValue = args[0].getString();
                
                loadScript(stringValue, false);

                // Load the script's generic script, if any.
                Value nextState;
                if ((nextState = ScriptInstance.getGlobal(stringValue)) != null && nextState.getString() != null) {
                    loadScript(nextState.getString(), true);
                }
                ret = null;
            } break;
		    
		    case 464674174: { // Destroy the given instance.
            	// Values that are not instances are ignored.
            	if (args[0].value instanceof ScriptInstance)
                    ((ScriptInstance)args[0].getObject()).destroy();
                ret = null;
		    } break;
		    
		    case 557520195: // Register a struct definition.
                if (registry.indexOf(args[0].getString()) == -1) {
    	            registry.add(new StructDef(args[0].getString(), args[1].getString()));
                }
                ret = null;
                break;
		    
		    case 606431309: { // Insert into an array.
                Value arr = args[0].resolveRef();
                Value index = args[1];
                Value item = args[2];
                if (arr.kind != Value.arrays) {
                    arr.kind = Value.arrays;
                    arr.num = -1;
                    arr.value = new ObjectList();
                }
                ObjectList list = (ObjectList)arr.value;
                int at = index.num;
                Value entry = new Value(item);
                list.ensureCapacity(list.size + 1);
                // The index must lie between 0 and the current size. Elements from there on shift
                // up by one.
                System.arraycopy(list.items, at, list.items, at + 1, list.size - at);
                list.items[at] = entry;
                list.size++;
                ret = null;
            } break;
		    
		    case 1252859529: // Wait one frame.
			    sleepTicks = 1;
                ret = null;
			    break;
		    
		    case 1252859530: // Wait the given frames.
			    sleepTicks = args[0].getInt();
                ret = null;
			    break;
		    
		    case 1256577949: // Global entry name.
                // -1 marks a value not bound to any entry.
                if (args[0].getInt() != -1) {
                    result.setString(((StructDef)registry.get(args[0].getInt())).name);
                } else {
                    result.setString("none");
                }
                ret = result;
                break;
		    
		    case 1264181185:
                result.setBool(functions.get(args[0].getString()) != null);
                ret = result;
                break;
		    
		    case 1541639476: // Wait the given milliseconds, rounded to frames.
			    // Rounds to the nearest frame. At 30 frames per second, 250 ms gives (7500 + 500)
			    // / 1000 = 8 frames.
			    sleepTicks = (Settings.getInt("PerSecondFrame") * args[0].getInt() + 500) / 1000;
                ret = null;
			    break;
		    
		    case 1600144837: { // Bind a value to a struct definition.
                Value arr = args[0].resolveRef();
                String key = args[1].getString();
                int slot = registry.indexOf(key);
                if (arr.kind != Value.arrays) {
                    arr.kind = Value.arrays;
                    arr.value = new ObjectList();
                }
                arr.num = slot;
                ret = null;
            } break;
		    
		    case 2001045816: { // String or array length.
                int length;
                Value arr;
		    	switch ((arr = args[0]).kind) {
		    	case Value.string:
		    		length = ((String)arr.value).length();
		    		break;
		    	case Value.arrays:
		    		length = ((ObjectList)arr.value).size();
		    		break;
                default:
                    length = 0;
                    break;
            	}
                result.setInt(length);
                ret = result;
            } break;
		    
		    case 2004637079: { // Unload a script's functions.
		        String scriptName = args[0].getString(); 
		        
		        if (cache.get(scriptName) != null) {
		            
		            // Names are collected first and removed afterwards, so the table does not
		            // change during enumeration. Hidden functions from load() stay. Each removal
		            // refunds the 44 units charged when the function was added.
		            Enumeration keys = functions.elements();
		            ObjectList funcRefs = new ObjectList();
		            FunctionDef ref;
		            
		            // Get the script functions from the hashtable.
		            while (keys.hasMoreElements()) {
		                if (!(ref = (FunctionDef)keys.nextElement()).hidden && ref.scriptName.equals(scriptName)) {
		                    funcRefs.add(ref.name);
		                }
		            }
		            
		            // Delete the functions from the hashtable.
		            for (int i = 0; i < funcRefs.size(); i++) {
		                memoryUsage -= 44;
		                ResourcePool.refillSys(44);

                        functions.remove(funcRefs.get(i));
		            }
		            
		            System.gc();   
		        }
                ret = null;
            } break;
				
            default:
                if (host != null) {
                    ret = host.invoke(this, name, args);
                    break;
                }
                ret = null;
                break;
        }    	
		// Every built-in leaves exactly one stack slot, so a call expression always yields one
		// value whether or not the built-in returns something.
		stack[stackTop].copyFrom(ret);
		stackTop++;
        return null;
    }

    // Loads the given script functions into this instance.
    private void loadScript(String scriptName, boolean overwrite) {
		
        PackedData ss;
        
        // Load the script stream, cache if necessary.
		if ((ss = (PackedData)cache.get(scriptName)) == null) {
			cache.add(ss = PackedData.load(scriptName));
		}		

        FunctionDef fd;            
        for (int i = 0; i < ss.strings.length; i++) {
            // A name is defined when new, when not hidden, or when overwriting. A replaced
            // function keeps its original script name and hidden flag, so unloading by the
            // original script still finds it. Only new names are charged 44 units.
            if ((fd = ((FunctionDef)functions.get(ss.strings[i]))) == null
            || fd.hidden == false || overwrite) {

                if (fd == null) {
                    memoryUsage += 44;
                    ResourcePool.consumeSys(44);
                }
                functions.put(ss.strings[i], new FunctionDef(this,
                    (fd == null) ? scriptName : fd.scriptName, ss.strings[i], ss.stringGroups[i], ss.intGroups[i], ss.shortGroups[i], (fd == null) ? false : fd.hidden));
            }
        }

        // Execute the garbage collector.
        System.gc();
    }

    // Spawns a new Script instance to run the given function.
    private ScriptInstance spawn(String name, Value[] args) {
        // Inside call(), the sub-script is attached to the instance that started the call rather
        // than to the shared executor.
        ScriptInstance instance = this;
        if (this == executor) {
            instance = activeContext;
        }

        ScriptInstance child = new ScriptInstance(instance);

        // Mangle the function name.
        String newName;
        // Example: a name ending in 3 with arguments ("Fly", a, b) starts Fly_2 with arguments (a,
        // b).
        int i = getArgCount(name) - 1;

        sharedBuffer.append((String)args[0].value).append('_').append(i);

        // Remove the replacement and set the name to its replacement.
        newName = sharedBuffer.toString();
        sharedBuffer.setLength(0);
        for (int l = 0; l < i; l++) {
            args[l].copyFrom(args[l + 1]);
        }            

        // Add the script to the children of the instance that owns it.
        instance.children.add(child);

        // Add the instance to the running instances.
        instances.add(child);

        // Start the sub-script function.
        child.runFunction(newName, args);

        return child;
    }
	
	// Returns the sizes of FramesStack, StackSpace and VarSpace on the root instance.
	public final int[] getSizes() {
		// Sizes come from the root, since sub-scripts may have been given their own sizes.
		ScriptInstance si = getRoot();
		return new int[] {
			si.frames.length,
			si.stack.length, 
			si.variables.length 
		};
	}
	
	public final ScriptInstance getRoot() {
		
		ScriptInstance si = this;
		while (si.parent != null) si = si.parent;
		return si;
	}
	
    public static boolean tickAll() {
        
        boolean removed = false;
        opCount = 0;
        
        // Run the current instance step.
        ScriptInstance inst;
        // The size is read on every pass, so instances spawned during this loop also run in this
        // tick.
        for (int i = 0; i < instances.size; i++) {
            if (!(inst = (ScriptInstance)instances.get(i)).alive) {
                // Stepping i back keeps the element shifted into this slot from being skipped.
                instances.removeAt(i);
                --i;
                removed = true;

            } else if (inst.started && !inst.paused) {
            	
            	// Kept for getMessages, which is valid only once a tick has run an instance.
            	currentScript = inst;
            	if (inst.execute() == true) {
            		inst.destroy();
            	}
            	// The sleep count drops after each tick, even when execute stopped at once.
            	// Example: waiting 3 during tick T leaves 2, ticks T+1 and T+2 bring it to 0, and
            	// the script continues at T+3. Waiting one frame only ends the current tick.
            	if (inst.sleepTicks > 0) --inst.sleepTicks;
			}
        }
        if (removed) System.gc();
        
        // Return true if there is no running scripts found.
        if (instances.size == 0) return true;
        return false;
    }
    
    
    /****************** Functions list ******************/


    // Checks if any running instance has functions from the given script.
    public static boolean isFunctionDefined(String scriptName) {
		
		Enumeration funcs;
        for (int i = 0; i < instances.size; i++) {
            funcs = ((ScriptInstance)instances.get(i)).functions.elements();
            while (funcs.hasMoreElements()) {
                if (((FunctionDef)funcs.nextElement()).scriptName.equals(scriptName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
	
    /****************** Globals table ******************/


    // Sets a global option to the given value.
    public static void setGlobal(String key, Value value) {
        
        Value valueObj;
        if ((valueObj = (Value)globals.get(key)) == null)
            globals.put(key, new Value(value));
        else valueObj.copyFrom(value);
    }

    // Gets the given global option value.
    public static Value getGlobal(String key) {
        return (Value)globals.get(key);
    }

    // Removes the given option from globals hashtable.
    public static void removeGlobal(String key) {
        globals.remove(key);
    }    

    // Gets or creates the given option value in the given table.
    private static Value getOrCreateGlobal(HashTable table, String key) {
        
        Value valueObj;
        if ((valueObj = (Value)table.get(key)) == null) {
            table.put(key, valueObj = new Value());
        }
        return valueObj;
    }
    
	
    /****************** Utility ******************/
	
	public final boolean isActiveInStack() {
		
		// A sub-script missing from the stack counts as active when one of its ancestors is on
		// top.
		if (activeStack.indexOf(this) == -1) {
			
			for (ScriptInstance s = parent; s != null; s = s.parent)
				if (s == activeStack.peek())
					return true;
		
		} else if (this == activeStack.peek())
			return true;
		
		return false;
	}
	
    public final boolean equals(Object s) {
    	if (this == s) return true;
    	return false;
    }
    
    public static ObjectList getMessages() {
        return currentScript.messages;
    }
	
    public static int getOpCount() {
        return opCount;
    }
	
}
