/*
 * Empty abstract class with no members, usable only as a common supertype.
 */
package com.telsavia.obsdroidcam;

public abstract class BaseResponse 
{
}
