/*
 * Empty abstract class that adds nothing to Base except being abstract.
 */
package com.ixvelio.kf.bean;

public abstract class Entity extends Base
{
}
