/*
 * Four values passed to DeviceNotification, named for PIN entry, card presented, swipe and insert.
 */
package tw.com.dravarel.ctpaylibrary;

public enum DeviceMessage {
    CTPaySdkNtoficationPinEntry,
    CTPaySdkNtoficationCardPresentSuccessful,
    CTPaySdkNtoficationChangeToSwipe,
    CTPaySdkNtoficationChangeToInsert,
}
