/*
 * Reply kinds that ParsePackage sets for type codes 3 and 5.
 */
package ycig.mvr.viewctrl;

enum ResponseType
{
	LoginAck,
    OpenAck
}
