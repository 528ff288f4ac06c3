/*
 * Holds one tagged script value: kind selects a constant below, num carries booleans as 0 or 1,
 * numbers and, for arrays, the index of the bound struct definition, and value carries strings,
 * objects, lists and reference targets. The setters switch kind and clear the unused slot only
 * when the kind changes. applyOp evaluates a binary operator in place on the left operand, so
 * comparisons replace it with a boolean. equals and hashCode compare by kind and then by whichever
 * slot that kind uses.
 */
package unnamed;

public final class Value {
	public int kind;
	public static final int _null = 0;
	public static final int boolen = 1;
	public static final int number = 2;
	public static final int string = 3;
	public static final int object = 4;
	public static final int arrays = 5;
	public static final int refers = 6;
	public int num;
	public Object value;

	public Value() {
	}

	public Value(int num) {
		setInt(num);
	}

	public Value(String value) {
		setString(value);
	}

	public Value(Value value) {
		copyFrom(value);
	}

	/**
	 * Tries boolean logic, then integer arithmetic and comparison, then equality, and last the
	 * rules for null operands and string concatenation. The integer operators wrap on overflow,
	 * and a zero divisor for / or % throws ArithmeticException.
	 */
	public final void applyOp(Value oper, int op) {
		if (this.kind == boolen && oper.kind == boolen)
			switch (op) {
			case 8: // ||
				this.num = (this.num != 0 || oper.num != 0) ? 1 : 0;
				return;
			case 9: // &&
				this.num = (this.num != 0 && oper.num != 0) ? 1 : 0;
				return;
			}
		if (this.kind == number && oper.kind == number)
			switch (op) {
			case 2: // >
				this.kind = boolen;
				this.num = (this.num > oper.num) ? 1 : 0;
				return;
			case 3: // <
				this.kind = boolen;
				this.num = (this.num < oper.num) ? 1 : 0;
				return;
			case 5: // <=
				this.kind = boolen;
				this.num = (this.num <= oper.num) ? 1 : 0;
				return;
			case 6: // >=
				this.kind = boolen;
				this.num = (this.num >= oper.num) ? 1 : 0;
				return;
			case 11: // +
				this.num += oper.num;
				return;
			case 12: // -
				this.num -= oper.num;
				return;
			case 13: // *
				this.num *= oper.num;
				return;
			case 14: // /
				this.num /= oper.num;
				return;
			case 16: // %
				this.num %= oper.num;
				return;
			case 17: // |
				this.num |= oper.num;
				return;
			case 18: // &
				this.num &= oper.num;
				return;
			case 19: // <<
				this.num <<= oper.num;
				return;
			case 20: // >>
				this.num >>= oper.num;
				return;
			}
		// Values of different kinds are never equal, so 0 == null gives false, while null == null
		// gives true.
		if (op == 4 || op == 7) { // == or !=
			if (this.kind == oper.kind) {
				switch (this.kind) {
				case boolen:
				case number:
					this.kind = boolen;
					this.num = ((this.num == oper.num) ? 1 : 0);
					break;
				case _null:
					this.kind = boolen;
					this.num = 1;
					break;
				default:
					this.kind = boolen;
					this.num = ((this.value.equals(oper.value)) ? 1 : 0);
					break;
				}
			} else {
				this.kind = boolen;
				this.num = 0;
			}
			if (op == 7)
				this.num = (this.num == 0) ? 1 : 0;
		} else {
			// A null left operand takes on the right operand for arithmetic, so null + 5 and null
			// - 5 both give 5; comparisons and logic involving null give false.
			if (this.kind == _null) {
				switch (op) {
				case 11:
				case 12:
				case 13:
				case 14:
				case 16:
					copyFrom(oper);
					return;
				case 2:
				case 3:
				case 5:
				case 6:
				case 8:
				case 9:
					setBool(false);
					return;
				}
			}
			// A null right operand leaves the left value unchanged for arithmetic, so 5 + null
			// stays 5.
			if (oper.kind == _null) {
				switch (op) {
				case 2:
				case 3:
				case 5:
				case 6:
				case 8:
				case 9:
					setBool(false);
				}
				return;
			}
			// Any other mix of kinds joins the string forms for +, e.g. "a" + 1 gives "a1" and
			// true + 1 gives "true1"; every other operator throws error 3.
			if (op == 11)
				setString(toString() + oper.toString());
			else
				throw new EngineException(3,
						"Invalid operation: " + kindName() + " "
								+ opSymbol(op) + " " + oper.kindName());

		}
	}

	/**
	 * Shares the value object rather than copying it, so two Values copied this way point at the
	 * same list or object.
	 */
	public final void copyFrom(Value value) {
		if (value != null) {
			this.kind = value.kind;
			this.num = value.num;
			this.value = value.value;
		} else
			setNull();
	}

	public final boolean equals(Object value) {
		if (this == value)
			return true;
		if (!(value instanceof Value))
			return false;
		Value _value = (Value) value;
		if (this.kind != _value.kind)
			return false;
		switch (this.kind) {
		case _null:
			return true;
		case number:
		case boolen:
			return this.num == _value.num;
		default:
			// Strings, objects, arrays and references delegate to the held object's equals,
			// matching hashCode below.
			return this.value.equals(_value.value);
		}
	}

	public final int hashCode() {
		switch (kind) {
		case _null:
			return 0;
		case number:
		case boolen:
			return num;
		default:
			return value.hashCode();
		}
	}

	public final String toString() {
		switch (kind) {
		case _null:
			return "jsnull";
		case boolen:
			return num == 0 ? "false" : "true";
		case number:
			return String.valueOf(num);
		case arrays:
			// Elements print through their own toString and nest, e.g. [1,"x" as x,[]] prints as
			// [1,x,[]].
			StringBuffer buffer = new StringBuffer();
			buffer.append('[');
			int l = ((ObjectList) value).size;
			ObjectList array = (ObjectList) value;
			for (int i = 0; i < l; i++) {
				buffer.append(array.items[i].toString());
				if (i < l - 1)
					buffer.append(',');
			}
			buffer.append(']');
			return buffer.toString();
		default:
			return value.toString();
		}
	}

	public final void setBool(boolean value) {
		if (kind != boolen) {
			kind = boolen;
			this.value = null;
		}
		this.num = value ? 1 : 0;
	}

	/**
	 * Unlike isTrue, a kind that is neither boolean nor null throws error 2 here instead of
	 * counting as false.
	 */
	public final boolean asBoolean() {
		if (kind == boolen) {
			return num != 0 ? true : false;
		} else if (kind == _null)
			return false;
		else
			throw new EngineException(2, "Condition not boolean");
	}

	public final boolean isTrue() {
		return (kind == boolen) && (num != 0);
	}

	public final void setInt(int value) {
		if (kind != number) {
			kind = number;
			this.value = null;
		}
		this.num = value;
	}

	public final int getInt() {
		return this.num;
	}

	public final void setString(String str) {
		if (kind != string) {
			kind = string;
			this.num = 0;
		}
		this.value = str;
	}

	public final String getString() {
		return (String) value;
	}

	public final void setObject(Object object) {
		if (kind != Value.object) {
			kind = Value.object;
			this.num = 0;
		}
		this.value = object;
	}

	public final Object getObject() {
		return this.value;
	}

	// Grows the array up to the given index and sets that slot to value; null clears it.
	public final void setElement(Value index, Value value) {
		// A value that is not yet an array becomes an empty one with no struct bound (num -1).
		if (this.kind != arrays) {
			this.kind = arrays;
			this.num = -1;
			this.value = new ObjectList();
		}
		ObjectList array = (ObjectList) this.value;
		// Adds index - size + 1 empty values when the index is past the end: size 2 and index 4
		// adds three, leaving size 5. An index inside the list adds none.
		for (int i = index.num - array.size; i-- >= 0;)
			array.add(new Value());
		Value element = (Value) array.items[index.num];
		element.copyFrom(value);
	}

	public final Value getElement(Value value, ObjectList tables) {
		if (kind != arrays)
			return null;
		ObjectList array = (ObjectList) this.value;
		int index = value.num;
		// A string index is a field name, resolved through the struct definition at position num
		// of the tables; an unbound array throws error 4.
		if (value.kind == string) {
			if (num < 0)
				throw new EngineException(4,
						"No yet bind struct :" + (String) value.value);
			index = ((StructDef) tables.items[num]).indexOf((String) value.value);
		}

		// Reading past the end gives null rather than growing the array.
		if (index >= array.size)
			return null;
		else
			return (Value) array.items[index];
	}

	public final void setArray(ObjectList arr) {
		if (kind != arrays) {
			kind = arrays;
			num = -1;
		}
		this.value = arr;
	}

	public final ObjectList getArray() {
		return (ObjectList) this.value;
	}

	/**
	 * Storing the end of a reference chain keeps every reference one step deep.
	 */
	public final void setRef(Value value) {
		if (this.kind != refers) {
			this.kind = refers;
			this.num = 0;
		}
		if (value.kind == refers)
			value = value.resolveRef();
		this.value = value;
	}

	/**
	 * Follows references until it reaches a value of another kind, and throws error 4 if the chain
	 * returns to this value.
	 */
	public final Value resolveRef() {
		Value v = this;
		while (v.kind == refers) {
			v = (Value) v.value;
			if (v == this)
				throw new EngineException(4, "Self refer error");
		}
		return v;
	}

	public final int getKind() {
		return kind;
	}

	public final String kindName() {
		switch (kind) {
		case _null:
			return "null";
		case boolen:
			return "boolen";
		case number:
			return "number";
		case string:
			return "string";
		case arrays:
			return "arrays";
		case refers:
			return "refers";
		default:
			return "object";
		}
	}

	public final void setNull() {
		this.kind = _null;
		this.num = 0;
		this.value = null;
	}

	/**
	 * Gives the printed form of an operator code for error messages; 12 and 15 both print "-", and
	 * unknown codes print "unknow".
	 */
	public static String opSymbol(int oper) {
		switch (oper) {
		case 2:
			return ">";
		case 3:
			return "<";
		case 4:
			return "==";
		case 5:
			return "<=";
		case 6:
			return ">=";
		case 7:
			return "!=";
		case 8:
			return "||";
		case 9:
			return "&&";
		case 10:
			return "!";
		case 11:
			return "+";
		case 12:
		case 15:
			return "-";
		case 13:
			return "*";
		case 14:
			return "/";
		case 16:
			return "%";
		case 17:
			return "|";
		case 18:
			return "&";
		case 19:
			return "<<";
		case 20:
			return ">>";
		default:
			return "unknow";
		}
	}
}
