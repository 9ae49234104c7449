package com.jalritec.ychmusic.activity2.classroom;

import java.io.Serializable;

/**
 * A class's sign-up: PFClassDetailActivity orders and pays the place itself; what is kept here is
 * the receiver of a place given to someone else, as PFPickRecieverActivity hands it back
 * (PFPickRecieverActivity.RECIEVER).
 */
public class PFParticpationActivity {

    /** Who receives the place: a name and a phone. */
    public static class Reciever implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        private String phone;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
