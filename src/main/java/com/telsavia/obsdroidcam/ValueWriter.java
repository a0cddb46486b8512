/*
 * Accepts values without recording them: each primitive and null write returns at once, while the
 * object, string and enum writes only reject a null argument with NullPointerException. Every
 * instance reports the single context taken from ModuleContexts when the class initializes.
 */
package com.telsavia.obsdroidcam;

import java.util.Objects;

public final class ValueWriter extends AbstractValueWriter {
	
	public static final ValueWriter INSTANCE;
	
	public static final ModuleContext CONTEXT;
	
	static{
		// INSTANCE is built before CONTEXT is set, which does no harm because getContext reads the
		// field only when called.
		INSTANCE=new ValueWriter();
		CONTEXT=ModuleContexts.getInstance();
	}
	
	public ValueWriter(){
	}
	
	@Override
	public final ModuleContext getContext(){
		return ValueWriter.CONTEXT;
	}
	
	@Override
	public final void writeBoolean(boolean value){
	}
	
	@Override
	public final void writeByte(byte value){
	}
	
	@Override
	public final void writeShort(short value){
	}
	
	@Override
	public final void writeInt(int value){
	}
	
	@Override
	public final void writeLong(long value){
	}
	
	@Override
	public final void writeFloat(float value){
	}
	
	@Override
	public final void writeDouble(double value){
	}
	
	@Override
	public final void writeChar(char value){
	}
	
	@Override
	public final void writeNull(){
	}
	
	@Override
	public final void writeObject(Object value){
		// A null object must go through writeNull instead.
		Objects.requireNonNull(value,"value");
	}
	
	@Override
	public final void writeString(String value){
		Objects.requireNonNull(value,"value");
	}
	
	@Override
	public final void writeEnum(TypeDescriptor enumDescriptor, int constantIndex) {
		Objects.requireNonNull(enumDescriptor,"enumDescriptor");
	}
	
}
