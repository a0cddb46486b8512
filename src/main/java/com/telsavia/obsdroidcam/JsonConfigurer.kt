/*
 * Sets two builder options to true and one to false on each invoke. Because it holds no state, the
 * single object can be shared as the configuration function.
 */
package com.telsavia.obsdroidcam

// Settings applied to the builder of a Json { } block.
internal object JsonConfigurer : Function1<u3f9aWu18f4iu1135bu3adbVu3d47uccu3679Nu35fbju1b05ufeu3df7uecu3411Ou35f6Iu16c3uf4u3c1fud8u37d7ue3u14ffucbu3572ufdu1c10Du358dudcu2c88yu2cf2ue8u110auc6u1ec4xu3972ud2u3187Au2c4cueau1b2eucau3bfeuebu17a4Qu35f3udeu3ed0ue0u30efud0u15fauf2, Unit> {
    override fun invoke(jsonBuilder: u3f9aWu18f4iu1135bu3adbVu3d47uccu3679Nu35fbju1b05ufeu3df7uecu3411Ou35f6Iu16c3uf4u3c1fud8u37d7ue3u14ffucbu3572ufdu1c10Du358dudcu2c88yu2cf2ue8u110auc6u1ec4xu3972ud2u3187Au2c4cueau1b2eucau3bfeuebu17a4Qu35f3udeu3ed0ue0u30efud0u15fauf2) {
        // with makes the builder the receiver for the three calls below.
        with(jsonBuilder) {
            ᐠWᬦiᐫb㫦VᙊÌ㸃Nᖣjᑿþ㠃ìⱘOᝣI㹃ôᒈØᘫãᐷËኃý㫢DṻÜ(true)
            㑪R㽶YᶒÄえÖ㫱PペÝ㦙Ç㝧GᜣE㝄âჽù㸤ºャõ㬢ªᅖfậç㵲Õ(true)
            ḻöㆅÓᇜÙ㸈Ûᦦl㘀Ã㕐t㬄uㄭZᏇÉ㙑ûኩµᇡh㞚áᣀíᥥq㭸㲷ሓῨⵣᑑᥱ㗜ⶑ㢥ᓩ(false)
        }
    }
}
