package cz.jalmevel.cityguide.preparator

/** The user has no valid sign-in to the national identity service. */
class NoRegistrationException : Exception("No registration")

/** The card server refused the user's registration, with its own title and message. */
class NiaRegistrationException(val etTitle: String?, val etMessage: String?) : Exception(etMessage)
