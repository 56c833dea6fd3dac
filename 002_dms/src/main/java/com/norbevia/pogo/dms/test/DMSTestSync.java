/*
 * Groups the synchronous cases; it inherits DMSTest, which has no release check.
 */
package com.norbevia.pogo.dms.test;

public class DMSTestSync extends DMSTest
{
}
