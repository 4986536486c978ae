/*
 * Request kinds on which WriteXML and BuildPackage choose the message body.
 */
package ycig.mvr.viewctrl;

enum RequestType
{
	Login,
	LoginWithOcx,
    Open,
	Close
}
